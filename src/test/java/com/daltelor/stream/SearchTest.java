/*
 * Drives the search screen against the seeded data: setUp signs in, starts the "cerca" action and
 * takes the Cerca activity it opened. Each test types text, runs the search on one tab and waits
 * for that tab's list to fill. It then checks the rows, and clicking a row must start an activity
 * with the right action and id.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.daltelor.stream.utili.actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Cerca cerca;

	@Before
	public void setUp() throws Exception {
		Main main = Host.signIn();
		MediaTest.action(main, "cerca");
		cerca = Host.open(main, Cerca.class);
	}

	/** Types the text and searches on the tab: going to another tab searches it for the text. */
	private ListView search(int tab, String text, int list) {
		((EditText) cerca.findViewById(R.id.fb_cerca_edit)).setText(text);
		TabHost th = cerca.findViewById(android.R.id.tabhost);
		// Selecting the tab that is already current does not start a search, so in that case the
		// button is clicked instead.
		if (th.getCurrentTab() == tab)
			cerca.findViewById(R.id.fb_cerca_btninv).performClick();
		else
			th.setCurrentTab(tab);
		// The list is returned before its results arrive, so each caller waits on its adapter.
		return cerca.findViewById(list);
	}

	@Test
	public void eachTabFindsWhatMatches() throws Exception {
		ListView users = search(0, "giu", R.id.fb_cerca_LVusers);
		FriendsTest.waitRows(users, 1);
		assertEquals("Giulia Bianchi", FriendsTest.name(users, 0));
		users.getAdapter().getView(0, null, users).findViewById(R.id.fb_amici_lay).performClick();
		// Clicking the row's layout must start the profile with the user's id as an extra.
		assertEquals("100002", shadowOf(cerca).getNextStartedActivity().getStringExtra("com.daltelor.streamid"));

		ListView posts = search(1, "auguri", R.id.fb_cerca_LVposts);
		// The wait also needs the row's view type to be other than -1 before getView below renders
		// it.
		Host.waitFor(() -> posts.getAdapter().getCount() == 1 && posts.getAdapter().getItemViewType(0) != -1);
		assertEquals("Auguri Mario!", HomeTest.text(posts.getAdapter().getView(0, null, posts), R.id.fbMess));
		posts.getAdapter().getView(0, null, posts).performClick();
		assertEquals(actions.SHOW_POST, shadowOf(cerca).getNextStartedActivity().getAction());

		ListView pages = search(2, "in", R.id.fb_cerca_LVpag);
		// Six rows, with view types checked at 2 and 5, so the names read at 1 and 4 come from
		// filled rows.
		Host.waitFor(() -> pages.getAdapter().getCount() == 6 && pages.getAdapter().getItemViewType(5) != -1
				&& pages.getAdapter().getItemViewType(2) != -1);
		assertEquals("Bici e Dintorni", FriendsTest.name(pages, 1));
		assertEquals("Amici del Trekking", FriendsTest.name(pages, 4));

		ListView events = search(3, "concerto", R.id.fb_cerca_LVevents);
		Host.waitFor(() -> events.getAdapter().getCount() == 1);
		events.getAdapter().getView(0, null, events).findViewById(R.id.fb_tb_eventi).performClick();
		Intent ev = shadowOf(cerca).getNextStartedActivity();
		assertEquals(actions.SHOW_EVENT, ev.getAction());
		assertEquals("800002", ev.getStringExtra("com.daltelor.streameventid"));
	}

	@Test
	public void emptyTextStartsNoSearch() {
		// Text made only of spaces must start no search, so the list stays empty.
		ListView users = search(0, "   ", R.id.fb_cerca_LVusers);
		// The condition holds at once, so this is a single wait before the count is checked.
		Host.waitFor(() -> true);
		assertEquals(0, users.getAdapter().getCount());
	}
}
