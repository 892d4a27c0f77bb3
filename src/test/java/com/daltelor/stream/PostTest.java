/*
 * Checks the single-post screen: its header, likes line and comments, liking and unliking the
 * post, adding a comment, and the long-press menu on a comment. setUp opens the post shown at feed
 * row 1 of the home screen and waits for two comments. waitLoaded looks up the list view again on
 * each check because a send rebuilds the screen, and get reads graph objects from the server to
 * confirm each change.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
	private Post post;
	private ListView comments;

	/** Opens the newest post of the feed, P30, from Giulia to Mario. */
	@Before
	public void setUp() throws Exception {
		Home home = HomeTest.openHome();
		ListView lv = home.findViewById(R.id.listView1);
		lv.getAdapter().getView(1, null, lv).performClick();
		post = Host.open(home, Post.class);
		comments = post.findViewById(R.id.fb_post_LV);
		waitLoaded(2);
	}

	/** Waits for the screen, built again after a send, to show n comments and the likes. */
	private void waitLoaded(int n) {
		Host.waitFor(() -> {
			// The list is looked up on every check since a reload replaces the view; the count
			// includes one leading row, so 2 comments give a count of 3.
			comments = post.findViewById(R.id.fb_post_LV);
			return comments.getAdapter().getCount() == 1 + n && likes().length() > 0;
		});
	}

	private String likes() {
		return HomeTest.text(post.getWindow().getDecorView(), R.id.fb_like_lay_likes);
	}

	private View comment(int n) {
		// Skips the leading row, so comment(0) is list position 1.
		return comments.getAdapter().getView(n + 1, null, comments);
	}

	private static String get(String path) throws Exception {
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		return Qapi.openUrl(null, fbApi.GRAPH_PATH + path, "GET", b);
	}

	@Test
	public void showsThePostWithCommentsAndLikes() {
		assertEquals("Giulia Bianchi > Mario Rossi", HomeTest.text(post.getWindow().getDecorView(), R.id.fbFromTo));
		assertEquals("Auguri Mario!", HomeTest.text(post.getWindow().getDecorView(), R.id.fbMess));
		assertEquals("1 people like this", likes());
		assertEquals("Tanti auguri!", HomeTest.text(comment(0), R.id.fb_comm_mess));
		assertEquals("Luca Verdi", HomeTest.text(comment(0), R.id.fb_comm_from));
		assertEquals(" 1 likes", HomeTest.text(comment(0), R.id.fb_tv_comm_likes));
	}

	private void reload() {
		// Clears the last toast so a later wait can't match an old one; menu item 0 reloads the
		// post.
		ShadowToast.reset();
		Host.menu(post, 0);
		Host.waitFor(() -> likes().length() > 0);
	}

	@Test
	public void likeAndUnlike() throws Exception {
		View btn = post.findViewById(R.id.fb_like_lay_btn);
		btn.performClick();
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		// The signed-in id must now appear among the post's likes on the server.
		assertTrue(get("P30/likes").contains("100001"));
		reload();
		assertEquals("You and 1 others like this", likes());
		btn = post.findViewById(R.id.fb_like_lay_btn);
		// The button's tag is false once the user's like is on the server and true after it is
		// removed; both clicks toast Like sent.
		assertEquals(false, btn.getTag());
		btn.performClick();
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(get("P30/likes").contains("100001"));
		reload();
		assertEquals("1 people like this", likes());
		assertEquals(true, post.findViewById(R.id.fb_like_lay_btn).getTag());
	}

	@Test
	public void commentIsStoredAndShown() throws Exception {
		((EditText) post.findViewById(R.id.fb_post_edit)).setText("Che bello");
		post.findViewById(R.id.fb_post_btncomm).performClick();
		Host.waitFor(() -> "Comment sent".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment becomes the third, comment(2), once the screen is rebuilt.
		waitLoaded(3);
		assertEquals("Che bello", HomeTest.text(comment(2), R.id.fb_comm_mess));
		assertTrue(get("P30").contains("Che bello"));

		// Deletes the post on the server with a POST that carries method=DELETE, so the next
		// comment must fail with a Comment not sent toast.
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		b.putString("method", "DELETE");
		assertEquals("true", Qapi.openUrl(null, fbApi.GRAPH_PATH + "P30", "POST", b));
		((EditText) post.findViewById(R.id.fb_post_edit)).setText("Ancora");
		post.findViewById(R.id.fb_post_btncomm).performClick();
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Comment not sent"));
	}

	/** Long-presses a comment and taps the menu entry with that title. */
	private void menu(int n, String title) {
		// Long-clicks the comment's layout, then clicks each dialog item equal to title; items are
		// compared with equals against a String, so only string items can match.
		comment(n).findViewById(R.id.comm_ll).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (title.equals(d.getListView().getAdapter().getItem(i)))
				shadowOf(d).clickOnItem(i);
	}

	@Test
	public void commentMenu() throws Exception {
		menu(0, "Like");
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(get("C1/likes").contains("100001"));

		menu(0, "Copy text");
		ClipboardManager cb = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Tanti auguri!", cb.getText().toString());

		menu(0, "Show profile");
		Intent i = shadowOf(post).getNextStartedActivity();
		assertEquals(actions.SHOW_PROFILE, i.getAction());
		// The profile opened is the comment author's, whose id comes in the id extra.
		assertEquals("100003", i.getStringExtra("com.daltelor.streamid"));

		menu(1, "Delete");
		// Deleting needs the confirmation dialog's positive button; afterwards the server answers
		// C2 with an error of code 100.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(get("C2").contains("\"code\":100"));
	}
}
