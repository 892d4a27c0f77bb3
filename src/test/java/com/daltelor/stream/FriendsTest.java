/*
 * Tests the friends, groups and pages list screens, each reached from a signed-in Main.
 * Host.signIn in setUp reloads the server seed, so row order, names and ids are the same on every
 * run. The static helpers waitRows, pickFriend, pickFriends and name are also used by other test
 * classes. A picker flow goes through the private pick: Host.startNext builds the activity the
 * caller started for a result, rows are clicked, and Host.handBack waits for the picker to finish
 * and delivers its result to the caller.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.daltelor.stream.utili.actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private static final String PKG = "com.daltelor.stream";
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
	}

	/** Waits for a list to hold n rows besides the pending one, if any. */
	static void waitRows(ListView lv, int n) {
		// A count alone is not enough: row n-1 must also report a view type other than
		// Adapter.IGNORE_ITEM_VIEW_TYPE (-1). With n = 25, the row checked is index 24.
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= n && lv.getAdapter().getItemViewType(n - 1) != -1);
	}

	/** Serves the friend picker that from started: taps the friend in that row. */
	static void pickFriend(Activity from, int row) throws Exception {
		pick(from, R.id.fb_amici_lay, row);
	}

	/** Serves the multi-select friend picker that from started: checks those rows, then OK. */
	static void pickFriends(Activity from, int... rows) throws Exception {
		pick(from, R.id.fb_amici_cb, rows);
	}

	/**
	 * The view id sets the mode: tapping fb_amici_lay picks one friend, while fb_amici_cb checks a
	 * row and needs the OK tap that follows.
	 */
	private static void pick(Activity from, int view, int... rows) throws Exception {
		// startNext returns null when nothing was started for a result, and the next line would
		// then fail, so from must already have launched the picker.
		Activity picker = Host.startNext(from);
		ListView lv = picker.findViewById(R.id.fb_amici_LVamici);
		// 25 rows is the size of the first page in these tests.
		waitRows(lv, 25);
		for (int row : rows)
			lv.getAdapter().getView(row, null, lv).findViewById(view).performClick();
		if (view == R.id.fb_amici_cb)
			picker.findViewById(R.id.fb_amici_btnok).performClick();
		// handBack keeps polling until the picker is finishing, then hands its result code and
		// intent to from.
		Host.handBack(from, picker);
	}

	static String name(ListView lv, int n) {
		// Group and page rows use the same fb_amici_name id, so this helper reads those lists too.
		return HomeTest.text(lv.getAdapter().getView(n, null, lv), R.id.fb_amici_name);
	}

	private static Amici pick(String action) throws Exception {
		// The extra key is PKG + "id" with no dot, which gives "com.daltelor.streamid". The
		// activity is resolved from the action through the manifest.
		Amici a = Host.start(new Intent(action).putExtra(PKG + "id", "me"), Amici.class);
		waitRows(a.findViewById(R.id.fb_amici_LVamici), 25);
		return a;
	}

	@Test
	public void friendsListFiltersSortsAndPages() throws Exception {
		main.findViewById(R.id.BtnAmici).performClick();
		Amici amici = Host.open(main, Amici.class);
		ListView lv = amici.findViewById(R.id.fb_amici_LVamici);
		waitRows(lv, 25);
		// The adapter holds 26 items: 25 friends plus one more trailing row.
		assertEquals(26, lv.getAdapter().getCount());
		assertEquals("Alessandro Esposito", name(lv, 0));
		// The OK/Cancel bar stays hidden when the list is not opened as a picker.
		assertEquals(View.GONE, amici.findViewById(R.id.fb_amici_LLbtn).getVisibility());

		// Selecting the last row loads the next page. The count then becomes 30 (25 + 5) with no
		// trailing row left.
		lv.setSelection(25);
		Host.waitFor(() -> lv.getAdapter().getCount() == 30);
		assertEquals("Ugo Gentile", name(lv, 29));
		// After menu item 1, rows 5 and 29 hold different names, which shows the list was
		// re-sorted.
		Host.menu(amici, 1);
		assertEquals("Cesare Ferrara", name(lv, 5));
		assertEquals("Zoe Mariani", name(lv, 29));

		((EditText) amici.findViewById(R.id.fb_amici_edit)).setText("giu");
		// The filter text narrows the list to the single name that contains it.
		Host.waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Giulia Bianchi", name(lv, 0));
		// Tapping the name starts the profile screen with that friend's id rather than returning a
		// pick.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fb_amici_name).performClick();
		Intent i = shadowOf(amici).getNextStartedActivity();
		assertEquals(actions.SHOW_PROFILE, i.getAction());
		assertEquals("100002", i.getStringExtra(PKG + "id"));
	}

	@Test
	public void pickOneFriend() throws Exception {
		Amici a = pick(actions.PICK_FRIEND);
		ListView lv = a.findViewById(R.id.fb_amici_LVamici);
		// Row 1 in pick mode ends the activity at once with RESULT_OK, carrying both the id and
		// the name.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.fb_amici_lay).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("100025", shadowOf(a).getResultIntent().getStringExtra(PKG + "id"));
		assertEquals("Andrea Rinaldi", shadowOf(a).getResultIntent().getStringExtra(PKG + "name"));
	}

	@Test
	public void pickFriendsReturnsTheCheckedOnes() throws Exception {
		Amici a = pick(actions.PICK_FRIENDS);
		ListView lv = a.findViewById(R.id.fb_amici_LVamici);
		// In multi-pick mode the button bar is visible, unlike in the plain list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.fb_amici_LLbtn).getVisibility());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fb_amici_cb).performClick();
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.fb_amici_cb).performClick();
		a.findViewById(R.id.fb_amici_btnok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The checked ids come back in one extra, comma-joined in row order (rows 0 and 2).
		assertEquals("100005,100006", shadowOf(a).getResultIntent().getStringExtra(PKG + "id"));

		// A fresh picker is used for the cancel path, and Cancel gives RESULT_CANCELED.
		a = pick(actions.PICK_FRIENDS);
		a.findViewById(R.id.fb_amici_btncanc).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void groupsListRefreshesAndOpensProfiles() throws Exception {
		main.findViewById(R.id.BtnGruppi).performClick();
		Gruppi g = Host.open(main, Gruppi.class);
		ListView lv = g.findViewById(R.id.fb_gruppi_LV);
		// The groups list is checked against its two seeded rows.
		waitRows(lv, 2);
		assertEquals("Amici del Trekking", name(lv, 0));
		assertEquals("Cucina Italiana", name(lv, 1));
		// Menu item 0 reloads the groups. The count stays 2, so the reload replaces rows instead
		// of appending them.
		Host.menu(g, 0);
		waitRows(lv, 2);
		assertEquals(2, lv.getAdapter().getCount());
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.fb_amici_lay).performClick();
		assertEquals("300002", shadowOf(g).getNextStartedActivity().getStringExtra(PKG + "id"));

		// started without an action, as by its class, a row opens its profile too
		Gruppi plain = Robolectric.buildActivity(Gruppi.class, new Intent(main, Gruppi.class).putExtra(PKG + "id", "me")).setup().get();
		// This activity is built from an explicit class intent with no action, unlike the
		// manifest-resolved one above.
		ListView plv = plain.findViewById(R.id.fb_gruppi_LV);
		waitRows(plv, 2);
		plv.getAdapter().getView(0, null, plv).findViewById(R.id.fb_amici_lay).performClick();
		assertEquals("300001", shadowOf(plain).getNextStartedActivity().getStringExtra(PKG + "id"));
	}

	@Test
	public void pagesShowManagedOnlyOnMyProfile() throws Exception {
		main.findViewById(R.id.BtnPag).performClick();
		Pagine p = Host.open(main, Pagine.class);
		// The first tab lists liked pages, and tab 1 lists managed pages.
		waitRows(p.findViewById(R.id.fb_pagine_LV), 1);
		assertEquals("Trattoria da Gino", name(p.findViewById(R.id.fb_pagine_LV), 0));
		((TabHost) p.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitRows(p.findViewById(R.id.fb_pagine_LVgest), 1);
		assertEquals("Bici e Dintorni", name(p.findViewById(R.id.fb_pagine_LVgest), 0));

		// Opening SHOW_LIKES with another user's id shows that user's likes and hides the
		// managed-pages tab.
		Pagine other = Host.start(new Intent(actions.SHOW_LIKES).putExtra(PKG + "id", "100002"), Pagine.class);
		waitRows(other.findViewById(R.id.fb_pagine_LV), 1);
		assertEquals("Bici e Dintorni", name(other.findViewById(R.id.fb_pagine_LV), 0));
		TabHost th = other.findViewById(android.R.id.tabhost);
		assertEquals(View.GONE, th.getTabWidget().getChildTabViewAt(1).getVisibility());
	}
}
