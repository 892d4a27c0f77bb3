package com.daltelor.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.androidquery.callback.BitmapAjaxCallback;
import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Qapi;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part for tests and the start: runs the stand-in servers, and plays Android
 * towards the activities (results, the main looper).
 */
public final class Host {
	/**
	 * One child server process per JVM, shared by all test classes.
	 */
	private static Process server;
	/**
	 * Started activity -> the exact intent it was requested with. receiveResult matches this
	 * intent to find the request code, so the activity itself gets a copy.
	 */
	private static final Map<Activity, Intent> pending = new HashMap<Activity, Intent>();

	/**
	 * Starts the stand-in servers once per JVM, and stops them when it exits.
	 */
	public static synchronized void startStandIns() throws Exception {
		// synchronized together with this check keeps a second caller from spawning a second
		// process.
		if (server != null)
			return;
		// A process already holding either port would answer instead of the fresh one, so the
		// start fails.
		if (listening(443) || listening(5222))
			throw new IllegalStateException("port 443 or 5222 is already taken");
		// Under Surefire the test class path is in this property; java.class.path is used
		// elsewhere.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "standin.StandInServer")
				.inheritIO().start();
		// Kills the child when the test JVM exits, which frees both ports for the next run.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls every 100 ms for up to 60 s, failing early if the child has died.
		long end = System.currentTimeMillis() + 60000;
		while (!listening(443) || !listening(5222)) {
			if (!server.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("the stand-in servers did not start");
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			// 500 ms connect timeout; any failure, refusal included, counts as not listening.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Leaves nothing behind from an earlier test: the stand-in servers load their seed again, the
	 * token store that MySession keeps for the whole JVM is cleared, AQuery's image memory cache is
	 * emptied as a new process would have it, and Utili points at this test's application.
	 */
	public static void signOut() throws Exception {
		BitmapAjaxCallback.clearCache();
		Qapi.openUrl(null, "https://graph.facebook.com/standin/reset", "POST", null);
		Utili.cont = RuntimeEnvironment.getApplication();
		MySession.getCurrSession(true).closeAndClearTokenInformation();
		MySession.refresh();
		Utili.session.clear();
	}

	/**
	 * Signs in as the app does on a first start, and returns Main.
	 */
	public static Main signIn() throws Exception {
		startStandIns();
		signOut();
		// The package-scoped launcher intent makes Main act as on a launcher start.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.daltelor.stream");
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// Serves the login Main starts for a result, so the returned Main is signed in.
		runForResult(main);
		return main;
	}

	/**
	 * Starts the activity that from last started, resolved through the manifest as Android would.
	 */
	public static <T extends Activity> T open(Activity from, Class<T> expected) throws ClassNotFoundException {
		// Robolectric records a for-result start in both lists. Dropping the matching for-result
		// entry keeps a later startNext from starting it again. filterEquals ignores extras.
		Intent i = shadowOf(from).getNextStartedActivity();
		ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
		if (r != null && r.intent.filterEquals(i))
			shadowOf(from).getNextStartedActivityForResult();
		return start(i, expected);
	}

	/**
	 * Starts the activity that the intent resolves to through the manifest.
	 */
	public static <T extends Activity> T start(Intent i, Class<T> expected) throws ClassNotFoundException {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		// resolveActivity returns null when no manifest entry matches, and asSubclass throws if
		// the class is not expected.
		return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(expected), i).setup().get();
	}

	/**
	 * Taps the item at index of the options menu that the activity builds.
	 */
	public static void menu(Activity a, int index) {
		// A fresh menu is built on every call, so index counts items in the order
		// onCreateOptionsMenu adds them.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(index)).click();
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// Each pass runs what is posted to the main looper. The 20 ms sleep lets background
		// requests progress between passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts, as Android would, the activity that was started for a result, resolved through the
	 * manifest; null when the next started activity was not started for a result. (Robolectric
	 * keeps one list of started activities for the whole application.)
	 */
	public static Activity startNext(Activity from) throws ClassNotFoundException {
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		// A negative request code is a plain start with no result due, so it is not served here.
		if (started == null || started.requestCode < 0)
			return null;
		shadowOf(from).getNextStartedActivityForResult();
		ResolveInfo ri = from.getPackageManager().resolveActivity(started.intent, 0);
		Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), new Intent(started.intent))
				.setup().get();
		pending.put(a, started.intent);
		return a;
	}

	/**
	 * Waits for a started activity to finish, serving what it starts for a result meanwhile, and
	 * hands its result back to from.
	 */
	public static void handBack(Activity from, Activity started) {
		waitFor(() -> {
			try {
				runForResult(started);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			return started.isFinishing();
		});
		// started must have come from startNext, or there is no request intent to match. Removing
		// it keeps the map from holding finished activities.
		shadowOf(from).receiveResult(pending.remove(started), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/**
	 * startNext, then handBack; returns the started activity, or null.
	 */
	public static Activity runForResult(Activity from) throws ClassNotFoundException {
		Activity a = startNext(from);
		if (a != null)
			handBack(from, a);
		return a;
	}
}
