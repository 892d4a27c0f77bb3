/*
 * Tests the news feed screen. openHome signs in, taps the home button on Main and waits for the
 * first page. Feed row 0 is a header, so post(int) shifts by one. The static helpers text and
 * post(String, String) are shared: post writes to the server directly through Qapi with the
 * current token, bypassing the UI.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Home home;
	private ListView lv;

	/** Signs in and opens the news feed from Main, once its first page is there. */
	static Home openHome() throws Exception {
		Main main = Host.signIn();
		main.findViewById(R.id.BtnHome).performClick();
		Home home = Host.open(main, Home.class);
		ListView lv = home.findViewById(R.id.listView1);
		// A count above 2 means that more than the header and one trailing row are present.
		Host.waitFor(() -> lv.getAdapter().getCount() > 2);
		return home;
	}

	@Before
	public void setUp() throws Exception {
		home = openHome();
		lv = home.findViewById(R.id.listView1);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of the n-th post (the header is row 0). */
	private View post(int n) {
		return lv.getAdapter().getView(n + 1, null, lv);
	}

	static void post(String to, String message) throws Exception {
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		b.putString("message", message);
		// Success is judged only by the response containing an "id" key.
		assertTrue(Qapi.openUrl(null, fbApi.GRAPH_PATH + to + "/feed", "POST", b).contains("\"id\""));
	}

	@Test
	public void feedShowsPostsRefreshesAndPages() throws Exception {
		ListAdapter a = lv.getAdapter();
		// The feed holds the header, 25 posts and one trailing row.
		assertEquals(1 + 25 + 1, a.getCount());
		View first = post(0);
		assertEquals("Giulia Bianchi > Mario Rossi", text(first, R.id.fbFromTo));
		assertEquals("Auguri Mario!", text(first, R.id.fbMess));
		assertEquals(Utili.renderTimeStampLocale("1700104400"), text(first, R.id.fbDate));
		assertEquals("2 comments", text(first, R.id.fbComm));

		lv.setSelection(a.getCount() - 1);
		// After the second page loads, the count is 1 + 30 with no trailing row.
		Host.waitFor(() -> a.getCount() == 1 + 30);
		assertEquals("Buongiorno a tutti! (1)", text(post(29), R.id.fbMess));

		// This post is made on the server, so the feed shows it only after the refresh from menu
		// item 0.
		post("100002", "Ciao Giulia");
		Host.menu(home, 0);
		Host.waitFor(() -> a.getCount() > 2);
		assertEquals("Mario Rossi > Giulia Bianchi", text(post(0), R.id.fbFromTo));
		assertEquals("0 comments", text(post(0), R.id.fbComm));
		// The refresh drops the second page and returns to one page plus the header and trailing
		// rows.
		assertEquals(1 + 25 + 1, a.getCount());

		post(0).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(actions.SHOW_POST, i.getAction());
		// The key is PKG + "message" written out, with no dot between the parts.
		assertEquals("Ciao Giulia", i.getStringExtra("com.daltelor.streammessage"));
	}

	@Test
	public void cachedPostsShowWhenTheServerRefuses() throws Exception {
		Bundle b = new Bundle();
		b.putString("method", "auth.expireSession");
		b.putString("access_token", Utili.getAccessToken(null));
		// Expiring the session makes the server refuse the stored token.
		Qapi.openUrl(null, "https://api.facebook.com/restserver.php", "GET", b);
		home = Robolectric.buildActivity(Home.class).setup().get();
		lv = home.findViewById(R.id.listView1);
		// With the server refusing, 1 + 25 rows and no trailing row appear, and the first post is
		// the one seen before.
		Host.waitFor(() -> lv.getAdapter().getCount() == 1 + 25);
		assertEquals("Auguri Mario!", text(post(0), R.id.fbMess));
	}

	@Test
	public void quickStatusIsPostedFirst() {
		EditText edit = home.findViewById(R.id.fb_home_pubb_edit);
		edit.setText("Sono a casa");
		home.findViewById(R.id.fb_home_btnpubb).performClick();
		Host.waitFor(() -> lv.getAdapter().getCount() > 2 && text(post(0), R.id.fbMess).equals("Sono a casa"));
		// The field is cleared after a successful post.
		assertEquals("", edit.getText().toString());
		assertEquals("Mario Rossi", text(post(0), R.id.fbFromTo));

		// Tapping publish again with the empty field gives the "Post not published" toast.
		home.findViewById(R.id.fb_home_btnpubb).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Post not published"));
		Host.menu(home, 0);
		Host.waitFor(() -> lv.getAdapter().getCount() > 2);
		// After a refresh the newest post is still the first status, so the empty tap added
		// nothing.
		assertEquals("Sono a casa", text(post(0), R.id.fbMess));
		assertFalse(text(post(1), R.id.fbMess).equals(""));
	}
}
