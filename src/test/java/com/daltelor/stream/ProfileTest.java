/*
 * Opens profile screens for each kind of subject the tests cover: the user, a friend, a stranger,
 * a page and a group, and checks which parts each one shows. profile starts the screen from a
 * SHOW_PROFILE intent and waits for the info list to fill. tabs and info let a test read the tab
 * widget and flatten the info list into name=value; pairs; all three are package-level static, so
 * other tests can call them.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.daltelor.stream.utili.actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Extra keys are this prefix followed by a suffix with no separator, e.g.
	 * com.daltelor.streamid.
	 */
	private static final String PKG = "com.daltelor.stream";
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
	}

	static Profilo profile(String id, String name) throws Exception {
		Profilo p = Host.start(new Intent(actions.SHOW_PROFILE).putExtra(PKG + "id", id).putExtra(PKG + "name", name), Profilo.class);
		// The info list may not exist right after start, so the wait checks that it exists and
		// that its adapter is not empty.
		Host.waitFor(() -> p.findViewById(R.id.fb_prof_LVinfo) != null && ((ListView) p.findViewById(R.id.fb_prof_LVinfo)).getAdapter().getCount() > 0);
		return p;
	}

	static TabHost tabs(Profilo p) {
		return p.findViewById(android.R.id.tabhost);
	}

	static String info(Profilo p) {
		ListAdapter a = ((ListView) p.findViewById(R.id.fb_prof_LVinfo)).getAdapter();
		StringBuilder sb = new StringBuilder();
		// Joins each row as name=value; (e.g. hometown=Bologna;) so that one contains check tests
		// one pair; rows are inflated with no parent.
		for (int i = 0; i < a.getCount(); i++)
			sb.append(HomeTest.text(a.getView(i, null, null), R.id.fb_info_name)).append('=')
					.append(HomeTest.text(a.getView(i, null, null), R.id.fb_info_value)).append(';');
		return sb.toString();
	}

	@Test
	public void profilesOfEachKind() throws Exception {
		main.findViewById(R.id.BtnProf).performClick();
		Profilo me = Host.open(main, Profilo.class);
		Host.waitFor(() -> ((ListView) me.findViewById(R.id.fb_prof_LVinfo)).getAdapter().getCount() > 0);
		assertEquals("Mario Rossi", HomeTest.text(me.getWindow().getDecorView(), R.id.fb_prof_name));
		assertTrue(info(me), info(me).contains("hometown=Bologna;"));
		ListView feed = me.findViewById(R.id.fb_prof_LVfeed);
		Host.waitFor(() -> feed.getAdapter().getCount() > 2);
		// The user's own feed has one header view and a friend's has none; the add-friend button
		// stays hidden for both and becomes visible for the stranger.
		assertEquals(1, feed.getHeaderViewsCount());
		assertEquals("Giulia Bianchi > Mario Rossi", HomeTest.text(feed.getAdapter().getView(1, null, feed), R.id.fbFromTo));
		assertEquals(View.GONE, me.findViewById(R.id.fb_prof_addfr).getVisibility());

		Profilo friend = profile("100002", "Giulia Bianchi");
		assertEquals(0, ((ListView) friend.findViewById(R.id.fb_prof_LVfeed)).getHeaderViewsCount());
		assertEquals(View.GONE, friend.findViewById(R.id.fb_prof_addfr).getVisibility());

		Profilo stranger = profile("100004", "Anna Neri");
		Host.waitFor(() -> stranger.findViewById(R.id.fb_prof_addfr).getVisibility() == View.VISIBLE);

		Profilo page = profile("200001", "Trattoria da Gino");
		assertTrue(info(page), info(page).contains("category=Restaurant;"));
		// Tab 2 is visible for a page but hidden for a group, and tab 4 is hidden for a group; tab
		// 3 of the group loads a photo grid of one item.
		assertEquals(View.VISIBLE, tabs(page).getTabWidget().getChildTabViewAt(2).getVisibility());

		Profilo group = profile("300001", "Amici del Trekking");
		assertEquals(View.GONE, tabs(group).getTabWidget().getChildTabViewAt(2).getVisibility());
		assertEquals(View.GONE, tabs(group).getTabWidget().getChildTabViewAt(4).getVisibility());
		tabs(group).setCurrentTab(3);
		Host.waitFor(() -> ((android.widget.GridView) group.findViewById(R.id.fb_prof_grid_foto)).getAdapter().getCount() == 1);
	}
}
