/*
 * Tests Main's start-up decisions: whether it asks for a login and with which extras, plus logout,
 * settings, the notifications jump and the about dialog. setUp only reloads the server seed and
 * clears sessions, so each test launches Main itself. restart imitates a new process: the
 * in-memory session state is reset while the "facebook-session" shared preferences survive. A
 * login request is read from the activity started for a result, and Host.runForResult serves it
 * when a test needs the sign-in to complete.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String PKG = "com.daltelor.stream";

	@Before
	public void setUp() throws Exception {
		Host.startStandIns();
		Host.signOut();
	}

	private static Main launch() {
		// This is the same launcher intent that Host.signIn uses.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
		return Robolectric.buildActivity(Main.class, launcher).setup().get();
	}

	/** Signs in from a first start, and returns that Main. */
	private static Main signedIn() throws Exception {
		Main main = launch();
		// runForResult returns null when no login was requested, and shadowOf would then fail, so
		// a first start must ask for a login.
		assertEquals(Activity.RESULT_OK, shadowOf(Host.runForResult(main)).getResultCode());
		return main;
	}

	/** Main started again after the app was closed: only the stored session is left. */
	private static Main restart() {
		// The session state and Utili.session are reset together, so only the stored preferences
		// can decide the login.
		MySession.refresh();
		Utili.session.clear();
		return launch();
	}

	private static Intent nextLogin(Main main) {
		// This consumes the next for-result start, so a later call sees the one after it.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(actions.SHOW_LOGIN, login.getAction());
		return login;
	}

	@Test
	public void firstStartSignsInAndOpensScreens() throws Exception {
		Main main = launch();
		Activity login = Host.runForResult(main);
		assertEquals(Login.class, login.getClass());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("100001", Utili.getMyID());
		assertEquals("Mario Rossi", Utili.getMyName());
		assertFalse(Utili.session.isEmpty());
		main.findViewById(R.id.BtnHome).performClick();
		assertEquals(actions.SHOW_HOME, shadowOf(main).getNextStartedActivity().getAction());
		main.findViewById(R.id.BtnProf).performClick();
		Intent prof = shadowOf(main).getNextStartedActivity();
		assertEquals(actions.SHOW_PROFILE, prof.getAction());
		assertEquals("100001", prof.getStringExtra(PKG + "id"));
	}

	@Test
	public void storedSessionDecidesTheLogin() throws Exception {
		signedIn();
		String token = Utili.getAccessToken(null);
		Main main = restart();
		// A stored, valid session starts no login and keeps the same token.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(token, Utili.getAccessToken(null));
		assertTrue(MySession.getCurrSession(false).isOpened());

		// a token that expires within a day gets a plain re-login
		Bundle b = new Bundle();
		b.putString("token", token);
		// The expiry is set one hour ahead (3,600,000 ms), which is less than a day.
		b.putLong("expires", System.currentTimeMillis() + 3600000);
		new MySession.MyPreferencesTokenStrategy(Utili.cont, "facebook-session").save(b);
		// The default passed to getBooleanExtra is true, so only an explicit force=false passes.
		assertFalse(nextLogin(restart()).getBooleanExtra(PKG + "force", true));
	}

	@Test
	public void storedPermissionsDecideTheLogin() throws Exception {
		signedIn();
		String all = android.text.TextUtils.join(", ", Login.PERMISSIONS);
		Context c = Utili.cont;
		// One permission is removed from the stored list, which forces a full login.
		c.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("permission", all.replace("xmpp_login", "")).commit();
		assertTrue(nextLogin(restart()).getBooleanExtra(PKG + "force", false));
		// Every permission is still present with " ,\t" separators, so the stored list is read
		// without regard to that whitespace and no login starts.
		c.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("permission", all.replace(", ", " ,\t")).commit();
		assertNull(shadowOf(restart()).getNextStartedActivityForResult());
		// A missing permission entry also forces a login.
		c.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().remove("permission").commit();
		assertTrue(nextLogin(restart()).getBooleanExtra(PKG + "force", false));
	}

	@Test
	public void logoutExpiresTheTokenAndShowsLogin() throws Exception {
		Main main = signedIn();
		String token = Utili.getAccessToken(null);
		ViewGroup bar = main.findViewById(R.id.actionBar_ref);
		// The last child of the action bar is tapped here as logout.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		// The session is cleared at once, but the login request arrives later, so the test waits
		// for it.
		assertTrue(Utili.session.isEmpty());
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertTrue(nextLogin(main).getBooleanExtra(PKG + "force", false));
		Bundle b = new Bundle();
		b.putString("access_token", token);
		// The server then answers the old token with error code 190.
		assertTrue(Qapi.openUrl(null, fbApi.GRAPH_PATH + "me", "GET", b).contains("\"code\":190"));
		assertFalse(MySession.getCurrSession(true).getState().equals(com.facebook.SessionState.CREATED_TOKEN_LOADED));
	}

	@Test
	public void settingsAskForExtrasAndChooseTheTheme() throws Exception {
		Main main = signedIn();
		// PM chat is turned off before the settings open, so that only the later change back to
		// true is tested.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("send_pm_chat", false).commit();
		Host.menu(main, 0);
		Activity prefs = Host.startNext(main);
		assertEquals(preferences.class, prefs.getClass());
		// The preferences are written while the settings activity is open; it is finished before
		// handBack delivers its result.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("extra_perm", true)
				.putBoolean("theme_black", true).putBoolean("theme_big_font", true).commit();
		prefs.finish();
		Host.handBack(main, prefs);
		// The black theme with big font maps to MyThemeBlack_b.
		assertEquals(R.style.MyThemeBlack_b, preferences.THEME);
		// Asking for extra permissions leads to a login with extras set, and serving it signs in
		// again.
		Activity login = Host.runForResult(main);
		assertTrue(login.getIntent().getBooleanExtra(PKG + "extras", false));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		Host.menu(main, 0);
		prefs = Host.startNext(main);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("send_pm_chat", true)
				.putBoolean("extra_perm", false).putBoolean("theme_black", false).putBoolean("theme_big_font", false).commit();
		prefs.finish();
		Host.handBack(main, prefs);
		// The login requested here is only inspected, not served. Its default is true, so extras
		// must be present and false.
		assertFalse(nextLogin(main).getBooleanExtra(PKG + "extras", true));
		assertEquals(R.style.MyThemeWhite, preferences.THEME);
	}

	@Test
	public void jumpToNotificationsOnlyOnce() throws Exception {
		signedIn();
		MySession.refresh();
		Utili.session.clear();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG).putExtra("start_activity", "notifiche");
		org.robolectric.android.controller.ActivityController<Main> c = Robolectric.buildActivity(Main.class, launcher).setup();
		// The "start_activity" extra jumps straight to notifications on the first creation.
		assertEquals(actions.SHOW_NOTIFICATIONS, shadowOf(c.get()).getNextStartedActivity().getAction());
		shadowOf(c.get()).clearNextStartedActivities();
		// Recreating with the same intent must not jump again. The started list was cleared first,
		// so any new start would show up.
		c.recreate();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Main main = signedIn();
		Host.menu(main, 1);
		// Menu item 1 opens a dialog whose title carries the version.
		assertEquals("Stream v1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void refusedMeCancelsLoginAndClosesMain() throws Exception {
		signedIn();
		Bundle b = new Bundle();
		b.putString("method", "auth.expireSession");
		b.putString("access_token", Utili.getAccessToken(null));
		// The server confirms the expiry with a plain "OK".
		assertEquals("OK", Qapi.openUrl(null, "https://api.facebook.com/restserver.php", "GET", b));
		// The permissions are removed so that the restart asks for a login. The login then fails
		// on the refused token, cancels with a toast and closes Main.
		Utili.cont.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().remove("permission").commit();
		Main main = restart();
		Activity login = Host.runForResult(main);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}
}
