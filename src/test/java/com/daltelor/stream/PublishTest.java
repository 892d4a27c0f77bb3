/*
 * Drives the publishing screen through its tabs: a post with link, privacy and tags, a note,
 * events with invited friends, shared text and images, a wall post through the web feed dialog,
 * and photo uploads handled by the upload service. publish starts the screen for the user's own
 * wall and waits for the publish button to turn enabled. get reads the server's JSON with extra
 * key/value parameters, so each test can compare what it sent with what was stored. upload
 * captures the service start, runs it by hand and waits until the service stops itself with the
 * given start id.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.daltelor.stream.services.uploadService;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	private static final String PKG = "com.daltelor.stream";
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
	}

	/**
	 * kv holds key/value pairs in turn, e.g. get("me/feed", "date_format", "U") adds date_format=U
	 * to the request.
	 */
	static JSONObject get(String path, String... kv) throws Exception {
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		return new JSONObject(Qapi.openUrl(null, fbApi.GRAPH_PATH + path, "GET", b));
	}

	private Pubblica_mess publish(String tab) throws Exception {
		// The tab extra picks the opening tab by its tag; the screen is ready once its publish
		// button is enabled.
		Pubblica_mess p = Host.start(new Intent(actions.SHOW_PUBBL_MESS).putExtra(PKG + "id", "me").putExtra(PKG + "name", "Mario Rossi")
				.putExtra(PKG + "tab", tab).putExtra(PKG + "type", 1), Pubblica_mess.class);
		Host.waitFor(() -> p.findViewById(R.id.fb_pubb_mess_btnpubb).isEnabled());
		return p;
	}

	private static void type(Pubblica_mess p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	@Test
	public void postWithLinkPrivacyAndTags() throws Exception {
		Pubblica_mess p = publish("post");
		type(p, R.id.fb_pubb_mess_mess, "Guardate qui");
		type(p, R.id.fb_pubb_mess_link, "http://example.org/notizia");
		type(p, R.id.fb_pubb_mess_name, "Una notizia");
		((Spinner) p.findViewById(R.id.fb_pubb_mess_spin)).setSelection(2);
		p.findViewById(R.id.fb_pubb_mess_tags).performClick();
		// Friends at picker positions 0 and 1 must become tags 100005 and 100025, in that order.
		FriendsTest.pickFriends(p, 0, 1);
		p.findViewById(R.id.fb_pubb_mess_btnpubb).performClick();
		Host.waitFor(() -> "Published".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject first = get("me/feed", "date_format", "U").getJSONArray("data").getJSONObject(0);
		assertEquals("Guardate qui", first.getString("message"));
		assertEquals("http://example.org/notizia", first.getString("link"));
		assertEquals("Una notizia", first.getString("name"));
		assertEquals("link", first.getString("type"));
		assertEquals("ALL_FRIENDS", first.getJSONObject("privacy").getString("value"));
		JSONArray tags = first.getJSONObject("tags").getJSONArray("data");
		assertEquals("100005 100025", tags.getJSONObject(0).getString("id") + " " + tags.getJSONObject(1).getString("id"));
		// Both publish buttons must be enabled again once the send has finished.
		assertTrue(p.findViewById(R.id.fb_pubb_mess_btnpubb).isEnabled());
		assertTrue(p.findViewById(R.id.fb_pubb_mess_btnnota).isEnabled());
	}

	@Test
	public void noteAndEvents() throws Exception {
		Pubblica_mess p = publish("nota");
		type(p, R.id.fb_pubb_mess_subjnota, "Appunti");
		type(p, R.id.fb_pubb_mess_messnota, "Comprare il pane");
		p.findViewById(R.id.fb_pubb_mess_btnnota).performClick();
		Host.waitFor(() -> "Published".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Appunti", get("me/notes").getJSONArray("data").getJSONObject(0).getString("subject"));

		((TabHost) p.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		type(p, R.id.fb_pubb_mess_eve_titl, "Grigliata");
		p.findViewById(R.id.fb_pubb_mess_eve_selamici).performClick();
		// Item 1 of the invite dialog leads to the friend picker, where two friends are chosen, so
		// the event must have 2 invitees with no reply.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FriendsTest.pickFriends(p, 0, 2);
		// Resets the toast so the wait below sees this send's result and not an earlier one.
		ShadowToast.reset();
		p.findViewById(R.id.fb_pubb_mess_eve_btninv).performClick();
		Host.waitFor(() -> "Event created".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray going = get("me/events/attending").getJSONArray("data");
		String eid = going.getJSONObject(0).getString("id");
		assertTrue(eid.matches("\\d+"));
		assertEquals("Grigliata", going.getJSONObject(0).getString("name"));
		assertEquals(2, get(eid + "/noreply").getJSONArray("data").length());

		type(p, R.id.fb_pubb_mess_eve_titl, "Festa per tutti");
		p.findViewById(R.id.fb_pubb_mess_eve_selamici).performClick();
		p.findViewById(R.id.fb_pubb_mess_eve_selamici).performClick();
		// Item 0 of the invite dialog must invite 30 friends; the count is read with limit 100 so
		// a default page size can't cut the list short.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowToast.reset();
		p.findViewById(R.id.fb_pubb_mess_eve_btninv).performClick();
		Host.waitFor(() -> "Event created".equals(ShadowToast.getTextOfLatestToast()));
		going = get("me/events/attending").getJSONArray("data");
		// The event is found by name, since it need not be the first attending entry.
		for (int i = 0; i < going.length(); i++)
			if (going.getJSONObject(i).getString("name").equals("Festa per tutti"))
				assertEquals(30, get(going.getJSONObject(i).getString("id") + "/noreply", "limit", "100").getJSONArray("data").length());
		assertTrue(going.toString().contains("Festa per tutti"));
	}

	@Test
	public void shareTextOpensTheFilledPostTab() throws Exception {
		// Plain text shared in with ACTION_SEND must fill the message field and open the post tab.
		Pubblica_mess p = Host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bella giornata"),
				Pubblica_mess.class);
		assertEquals("Bella giornata", ((EditText) p.findViewById(R.id.fb_pubb_mess_mess)).getText().toString());
		assertEquals("post", ((TabHost) p.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void postOnAFriendsWallGoesThroughTheFeedDialog() throws Exception {
		Pubblica_mess p = publish("post");
		p.findViewById(R.id.fb_pubb_mess_btnamici).performClick();
		FriendsTest.pickFriend(p, 0);
		type(p, R.id.fb_pubb_mess_link, "http://example.org/notizia");
		p.findViewById(R.id.fb_pubb_mess_btnpubb).performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.webkit.WebView web = findWeb(d.getWindow().getDecorView());
		// A post on a friend's wall goes through a web feed dialog whose URL names the friend; the
		// WebView client must take over the success callback URL, toast Published and close the
		// dialog.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.facebook.com/dialog/feed?"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("to=100005"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=100005_1"));
		assertEquals("Published", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if there
	 * is none.
	 */
	static android.webkit.WebView findWeb(android.view.View v) {
		if (v instanceof android.webkit.WebView)
			return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** Taps upload, and lets the service that is running, or else a new one, take the file as its startId. */
	private uploadService upload(Pubblica_mess p, uploadService running, int startId) {
		p.findViewById(R.id.fb_pubb_mess_btnfoto).performClick();
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		// A running service is reused, so a later batch goes to it; onStartCommand is called
		// directly because the runner does not deliver it, and the wait ends when the service
		// stops itself with this startId.
		uploadService svc = running != null ? running : Robolectric.buildService(uploadService.class, start).create().get();
		svc.onStartCommand(start, 0, startId);
		Host.waitFor(() -> shadowOf(svc).getStopSelfId() == startId);
		return svc;
	}

	private static boolean notified(Context c, String text) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(shadowOf(n).getContentText()).startsWith(text));
	}

	@Test
	public void photoToAnAlbumAndToANewOne() throws Exception {
		File img = File.createTempFile("foto", ".png");
		// Appends bytes to the stub picture so the downloaded photo can be matched byte for byte
		// with this file; ISO-8859-1 turns each byte into one char and back, so the PNG bytes are
		// kept as they are.
		Files.write(img.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/picture.png")), "ISO-8859-1") + "uploaded").getBytes("ISO-8859-1"));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
		Pubblica_mess p = Host.start(share, Pubblica_mess.class);
		assertEquals("foto", ((TabHost) p.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		Spinner albums = p.findViewById(R.id.fb_pubb_mess_spinalb);
		// Three album entries; position 2 is an existing album and position 1 creates a new album
		// with the name typed in the new-album field.
		Host.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 3);
		assertEquals("Vacanze 2023", albums.getAdapter().getItem(2));
		albums.setSelection(2);
		type(p, R.id.fb_pubb_mess_fotocapt, "Al mare");
		uploadService svc = upload(p, null, 1);
		JSONArray photos = get("400001/photos").getJSONArray("data");
		// The album must now hold 4 photos with the newest first, and its picture URL must serve
		// exactly the uploaded bytes.
		assertEquals(4, photos.length());
		java.io.InputStream in = new java.net.URL(photos.getJSONObject(0).getString("picture")).openStream();
		assertArrayEquals(Files.readAllBytes(img.toPath()), in.readAllBytes());
		assertEquals("Al mare", photos.getJSONObject(0).getString("name"));
		assertTrue(notified(p, "All transfers completed"));

		Pubblica_mess again = Host.start(share, Pubblica_mess.class);
		Spinner albums2 = again.findViewById(R.id.fb_pubb_mess_spinalb);
		Host.waitFor(() -> albums2.getAdapter() != null && albums2.getAdapter().getCount() == 3);
		albums2.setSelection(1);
		type(again, R.id.fb_pubb_mess_newalb, "Nuovo album");
		// the service that ended its first batch takes the next one
		upload(again, svc, 2);
		JSONObject newest = get("me/albums").getJSONArray("data").getJSONObject(0);
		assertEquals("Nuovo album", newest.getString("name"));
		assertEquals(1, get(newest.getString("id") + "/photos").getJSONArray("data").length());

		// a photo that the server refuses is reported as an error
		MessagesTest.expireToken();
		// Uploads from the first screen again with the session expired; the service must still
		// stop itself and post a Transfer errors notification.
		upload(p, svc, 3);
		assertTrue(notified(p, "Transfer errors"));
	}
}
