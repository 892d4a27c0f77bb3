/*
 * Drives the message, notification and background-poll screens end to end under Robolectric, and
 * checks each list against what the server returns for direct FQL or REST calls. setUp signs in
 * before each test and keeps the main screen, the application and its notification manager for the
 * helpers. poll replays one alarm-to-service cycle, inbox opens the thread list once its 11 rows
 * have loaded, and notifications registers a service binder so the notifications screen can reach
 * it. Tests that switch static preferences fields set them back at their end.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daltelor.stream.services.BackService;
import com.daltelor.stream.services.NotifAlarmReceiver;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Set anew by setUp before each test.
	 */
	private Main main;
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The alarm fires, and the service it starts runs to its end. */
	private void poll() {
		// The receiver is run directly with an empty intent, as the alarm would run it; it must
		// start one service with the BACKSERVICE action, which is then taken from the shadow's
		// queue of started services.
		new NotifAlarmReceiver().onReceive(app, new Intent());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(actions.BACKSERVICE, start.getAction());
		// The runner does not run a started service by itself, so the service is built from the
		// captured intent and given one start command with startId 1; the poll counts as done only
		// once the service stops itself.
		BackService svc = Robolectric.buildService(BackService.class, start).create().startCommand(0, 1).get();
		Host.waitFor(() -> shadowOf(svc).isStoppedBySelf());
	}

	/**
	 * Queries the server with the signed-in token without going through any screen, so a test can
	 * check server state apart from what the UI shows; the raw response text is returned.
	 */
	private static String fql(String q) throws Exception {
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		b.putString("q", q);
		return Qapi.openUrl(null, fbApi.FQL_PATH, "GET", b);
	}

	/**
	 * Calls the REST method that ends the current session, so later calls with the same token are
	 * expected to fail; tests here and in PublishTest use it to reach the failure paths.
	 */
	static void expireToken() throws Exception {
		Bundle b = new Bundle();
		b.putString("method", "auth.expireSession");
		b.putString("access_token", Utili.getAccessToken(null));
		Qapi.openUrl(null, "https://api.facebook.com/restserver.php", "GET", b);
	}

	/**
	 * Opens the inbox from the main screen's button and waits for 11 rows; row 10 carries the
	 * next-page button that inboxThreadsAndNextPage clicks.
	 */
	private Messaggi inbox() throws Exception {
		main.findViewById(R.id.BtnMess).performClick();
		Messaggi m = Host.open(main, Messaggi.class);
		ListView lv = m.findViewById(R.id.fb_mess_LVric);
		Host.waitFor(() -> lv.getAdapter().getCount() == 11);
		return m;
	}

	@Test
	public void inboxThreadsAndNextPage() throws Exception {
		Messaggi m = inbox();
		ListView lv = m.findViewById(R.id.fb_mess_LVric);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Cena", HomeTest.text(first, R.id.fb_mess_subj));
		assertEquals("Ciao, ci sentiamo per cena?", HomeTest.text(first, R.id.fb_mess_mess));
		assertTrue(HomeTest.text(first, R.id.fb_mess_from).startsWith("Giulia Bianchi, Luca Verdi"));
		// Row 0 gets a background drawable and row 5 gets none, so the adapter styles rows one by
		// one rather than all alike.
		assertNotEquals(null, first.findViewById(R.id.mess_ll).getBackground());
		assertEquals(null, lv.getAdapter().getView(5, null, lv).findViewById(R.id.mess_ll).getBackground());
		// Row 10 is the last of the 11 rows; after its button is clicked the count stays at 11
		// while row 10 shows another subject, so the next page replaces the rows instead of adding
		// to them.
		lv.getAdapter().getView(10, null, lv).findViewById(R.id.fb_btn_mess).performClick();
		Host.waitFor(() -> lv.getAdapter().getCount() == 11 && "Foto".equals(HomeTest.text(lv.getAdapter().getView(10, null, lv), R.id.fb_mess_subj)));
	}

	@Test
	public void threadShowsItsMessages() throws Exception {
		Messaggi m = inbox();
		ListView lv = m.findViewById(R.id.fb_mess_LVric);
		// A tap on the title area of the first thread opens its conversation, whose three messages
		// are then checked by position.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fb_tb_mess).performClick();
		Messaggio t = Host.open(m, Messaggio.class);
		ListView msgs = t.findViewById(R.id.fb_messo_LVcomm);
		Host.waitFor(() -> msgs.getAdapter().getCount() == 3);
		View row = msgs.getAdapter().getView(1, null, msgs);
		assertEquals("Mario Rossi", HomeTest.text(row, R.id.fb_messo_from));
		assertEquals("Chi porta il dolce?", HomeTest.text(row, R.id.fb_messo_mess));
		assertEquals("Giulia Bianchi", HomeTest.text(msgs.getAdapter().getView(2, null, msgs), R.id.fb_messo_from));
	}

	private static String webPage() {
		return shadowOf(PublishTest.findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void webMessagesWithoutChat() throws Exception {
		// With SEND_PM_CHAT off, composing and replying load the web message pages in a dialog
		// instead of the native send screen.
		preferences.SEND_PM_CHAT = false;
		Messaggi m = inbox();
		MediaTest.action(m, "mess_new");
		// webPage reads the last URL loaded by the WebView inside the latest dialog.
		assertTrue(webPage().endsWith("/messages/compose"));
		ListView lv = m.findViewById(R.id.fb_mess_LVric);
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.fb_tb_mess).performClick();
		Messaggio t = Host.open(m, Messaggio.class);
		ListView msgs = t.findViewById(R.id.fb_messo_LVcomm);
		Host.waitFor(() -> msgs.getAdapter().getCount() == 2);
		t.findViewById(R.id.fb_messo_btnpubb).performClick();
		// The reply URL must carry a numeric thread id; the URL itself is the failure message, so
		// a mismatch shows what was loaded.
		assertTrue(webPage(), webPage().matches(".*/chat/messages\\.php\\?id=\\d+.*"));
		preferences.SEND_PM_CHAT = true;
	}

	@Test
	public void chatMessageIsDelivered() throws Exception {
		poll();
		Messaggi m = inbox();
		MediaTest.action(m, "mess_new");
		SendMessage send = (SendMessage) Host.startNext(m);
		// A send before any text or recipient is chosen must do nothing; the next steps check the
		// same for text with no recipient (the screen stays open) and for a recipient with empty
		// text.
		send.findViewById(R.id.sendmess_btnSend).performClick();
		((EditText) send.findViewById(R.id.sendmess_messageEdit)).setText("Ci vediamo domani");
		send.findViewById(R.id.sendmess_btnSend).performClick();
		assertFalse(send.isFinishing());
		send.findViewById(R.id.sendmess_btnTo).performClick();
		// Picks the friend at picker position 5; the To button must then show that friend's name.
		FriendsTest.pickFriend(send, 5);
		assertEquals("Cesare Ferrara", ((android.widget.Button) send.findViewById(R.id.sendmess_btnTo)).getText().toString());
		((EditText) send.findViewById(R.id.sendmess_messageEdit)).setText("");
		send.findViewById(R.id.sendmess_btnSend).performClick();
		// Checks on the server that none of the refused attempts delivered the text.
		assertFalse(fql("SELECT body FROM message WHERE author_id = me()").contains("domani"));

		((EditText) send.findViewById(R.id.sendmess_messageEdit)).setText("Ci vediamo domani");
		send.findViewById(R.id.sendmess_btnSend).performClick();
		// handBack passes the send screen's result back to the inbox, which reloads; the new
		// message must head the list while the count stays at 11.
		Host.handBack(m, send);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		ListView lv = m.findViewById(R.id.fb_mess_LVric);
		Host.waitFor(() -> lv.getAdapter().getCount() > 0 && "Ci vediamo domani".equals(HomeTest.text(lv.getAdapter().getView(0, null, lv), R.id.fb_mess_mess)));
		assertEquals(11, lv.getAdapter().getCount());

		// Row 2 is a thread with two messages; a reply from it must show up as the third message
		// once the send screen hands back.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.fb_tb_mess).performClick();
		Messaggio t = Host.open(m, Messaggio.class);
		ListView msgs = t.findViewById(R.id.fb_messo_LVcomm);
		Host.waitFor(() -> msgs.getAdapter().getCount() == 2);
		t.findViewById(R.id.fb_messo_btnpubb).performClick();
		SendMessage reply = (SendMessage) Host.startNext(t);
		((EditText) reply.findViewById(R.id.sendmess_messageEdit)).setText("Al mare");
		reply.findViewById(R.id.sendmess_btnSend).performClick();
		Host.handBack(t, reply);
		Host.waitFor(() -> msgs.getAdapter().getCount() == 3 && "Al mare".equals(HomeTest.text(msgs.getAdapter().getView(2, null, msgs), R.id.fb_messo_mess)));

		expireToken();
		// Opens the chat send screen directly; its extra keys are the package name followed by
		// toid and toname with no dot between.
		SendMessage refused = Host.start(new Intent(actions.SHOW_SEND_XMPPMSG).putExtra("com.daltelor.streamtoid", "100003")
				.putExtra("com.daltelor.streamtoname", "Luca Verdi"), SendMessage.class);
		((EditText) refused.findViewById(R.id.sendmess_messageEdit)).setText("Ciao");
		refused.findViewById(R.id.sendmess_btnSend).performClick();
		// With the session expired the send must fail with a Message not sent toast, and the
		// screen must stay open.
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Message not sent"));
		assertFalse(refused.isFinishing());
		// the refused connection is closed too: no chat reader thread is left
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(th -> th.getName().startsWith("Smack Packet Reader")));
	}

	/** The notifications screen, served by BackService through its binder. */
	private Notifiche notifications() throws Exception {
		// The runner creates no service when a screen binds, so a service is built here and its
		// binder registered for the BACKSERVICE intent; the screen's bind call then receives that
		// binder.
		Intent bind = new Intent(actions.BACKSERVICE);
		BackService svc = Robolectric.buildService(BackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BackService.class), svc.onBind(bind));
		main.findViewById(R.id.BtnNotif).performClick();
		return Host.open(main, Notifiche.class);
	}

	@Test
	public void notificationsScreenMarksRead() throws Exception {
		Notifiche n = notifications();
		ListView lv = n.findViewById(R.id.fb_notif_LVnotif);
		// Five rows: the notifications first, then an unread-messages summary at position 3 and a
		// friend-request row at position 4.
		Host.waitFor(() -> lv.getAdapter().getCount() == 5);
		assertEquals("Giulia Bianchi ha commentato il tuo stato", HomeTest.text(lv.getAdapter().getView(0, null, lv), R.id.fb_notif_tit));
		assertEquals("2 unread messages", HomeTest.text(lv.getAdapter().getView(3, null, lv), R.id.fb_notif_tit));
		assertEquals("Anna Neri Friend request", HomeTest.text(lv.getAdapter().getView(4, null, lv), R.id.fb_notif_tit));

		// A tap on the first notification must open its post and clear its unread flag on the
		// server, which is polled through FQL until is_unread reads 0.
		lv.getAdapter().getView(0, null, lv).performClick();
		assertEquals(actions.SHOW_POST, shadowOf(n).getNextStartedActivity().getAction());
		// Query failures inside the check are rethrown as AssertionError, so a server error fails
		// the test instead of being retried.
		Host.waitFor(() -> {
			try {
				return fql("SELECT is_unread FROM notification WHERE notification_id = '1001'").contains("\"is_unread\":0");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Menu item 1 must clear the unread flag of notification 1002 on the server.
		Host.menu(n, 1);
		Host.waitFor(() -> {
			try {
				return !fql("SELECT notification_id FROM notification WHERE is_unread = 1").contains("1002");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void notificationsWithoutTheirPermissionListTheRest() throws Exception {
		// The notifications permission is revoked on the server before the screen opens; the list
		// must then hold 3 rows, led by the messages summary and the friend request.
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		Qapi.openUrl(null, fbApi.GRAPH_PATH + "me/permissions/manage_notifications", "DELETE", b);
		ListView lv = notifications().findViewById(R.id.fb_notif_LVnotif);
		Host.waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("2 unread messages", HomeTest.text(lv.getAdapter().getView(0, null, lv), R.id.fb_notif_tit));
		assertEquals("Anna Neri Friend request", HomeTest.text(lv.getAdapter().getView(1, null, lv), R.id.fb_notif_tit));
	}

	@Test
	public void backgroundPollNotifiesOnceAndStops() throws Exception {
		// an earlier poll counted more unread messages than there are now
		com.daltelor.stream.utili.DbCache db = Utili.SqlitedbOpen();
		// Stores an earlier unread-message count of 5, above the current one; the poll must still
		// post 3 notifications, one of them reading 1 unread messages.
		db.updateMailNotif("5", "0");
		db.close();
		poll();
		assertEquals(3, shadowOf(nm).getAllNotifications().size());
		assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "1 unread messages".equals(String.valueOf(shadowOf(n).getContentText()))));
		// A second poll with nothing new must post nothing, as the first poll already announced
		// every item.
		nm.cancelAll();
		poll();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// The pause window starts at local midnight of the epoch day and lasts 24 * 3600 * 1000 =
		// 86,400,000 ms; with it set the poll must skip its work, so the expired token goes
		// unnoticed and the session stays.
		preferences.DISABLE_TIMER = true;
		Calendar c = Calendar.getInstance();
		c.set(1970, 0, 1, 0, 0, 0);
		preferences.DISABLE_TIMER_START = c.getTimeInMillis();
		preferences.DISABLE_TIMER_STOP = c.getTimeInMillis() + 24L * 3600 * 1000;
		expireToken();
		poll();
		assertFalse(Utili.session.isEmpty());
		preferences.DISABLE_TIMER = false;

		// A sticky battery broadcast at level 10 while unplugged must also make the poll skip; the
		// one at level 90 that follows lets the next poll run.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		poll();
		assertFalse(Utili.session.isEmpty());
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_PLUGGED, 0));

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// One alarm is scheduled before the last poll; when that poll meets the expired token it
		// must clear the session and cancel the alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		poll();
		assertTrue(Utili.session.isEmpty());
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}
}
