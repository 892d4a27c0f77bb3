/*
 * Activity showing two tabbed lists for an ID taken from the launching intent's extras under the
 * key package name plus "id". The first list's adapter gets the path ID + "/likes". The second
 * gets ID + "/accounts" and is built only when ID is "me" or equals Utili.getMyID(); otherwise its
 * tab is hidden. Both adapters report loads through one counter that keeps the action bar's
 * progress bar visible while any load runs.
 */
package com.daltelor.stream;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.daltelor.stream.adapters.simpleadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Pagine extends AdsActivity implements MenuItem.OnMenuItemClickListener {

	private String ID;
	private simpleadapter amAd;
	/**
	 * Stays null when the viewed ID is not the current user's, so every use checks for null.
	 */
	private simpleadapter gAd;
	/**
	 * Loads started minus loads completed, across both adapters.
	 */
	private int Progress = 0;
	private Views vh;
	private ActionBar aBar;

	private class Views {
		private MyListViewFix lv;
		private MyListViewFix gestLV;

		/**
		 * Built in onCreate only after setContentView, since findViewById needs the inflated
		 * layout.
		 */
		private Views() {
			this.lv = (MyListViewFix) findViewById(R.id.fb_pagine_LV);
			this.gestLV = (MyListViewFix) findViewById(R.id.fb_pagine_LVgest);
		}
	}

	@Override
	protected void onDestroy() {
		// Always assigned in onCreate, unlike gAd.
		amAd.exit();
		if (gAd != null) {
			gAd.exit();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagine);
		setupActionBar();
		vh = new Views();
		Bundle bd = getIntent().getExtras();
		String pkg = getPackageName();
		// The launching intent must carry extras, because getExtras returns null otherwise.
		ID = bd.getString(pkg + "id");

		TabHost th = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found with findViewById must be set up before tabs are added.
		th.setup();
		final TabWidget tw = th.getTabWidget();
		tw.setDividerDrawable(R.drawable.tab_divider);
		Resources res = getResources();
		Utili.setupTab(th, R.id.fb_pagine_LV, "lik", res.getString(R.string.fb_pagine));
		Utili.setupTab(th, R.id.fb_pagine_LVgest, "gest", res.getString(R.string.fb_pagine_gest));

		amAd = new simpleadapter(this, new setProgress(), false, ID + "/likes",
				new Bundle(), true);
		vh.lv.setAdapter(amAd.endLess);
		vh.lv.setFastScrollEnabled(true);
		// For ID "me", both tabs stay; for any other ID, tab 0 is selected and tab 1 is hidden.
		if (!("me".equals(ID) || Utili.getMyID().equals(ID))) {
			th.setCurrentTab(0);
			tw.getChildTabViewAt(1).setVisibility(View.GONE);
		} else {
			gAd = new simpleadapter(this, new setProgress(), false, ID + "/accounts",
					new Bundle(), true);
			vh.gestLV.setAdapter(gAd.endLess);
			vh.gestLV.setFastScrollEnabled(true);
		}
		loadAds();
	}

	private void setupActionBar() {
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {

			public void performAction(View view) {
				finish();
			}
		});
		aBar.setTitle(getString(R.string.fb_pagine));
	}

	private class setProgress implements setProgressBar {

		@Override
		public void onStart() {
			incProgress();
		}

		@Override
		public void onComplete() {
			decProgress();
		}
	}

	private void incProgress() {
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}

	private void decProgress() {
		// With two loads running, the count goes 2, 1, 0, and the bar is hidden only at 0.
		Progress--;
		if (Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 1, R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 2, 2, R.string.fb_list_sort).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_sort);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			amAd.aggiornaGraph(new Bundle(), 25);
			if (gAd != null) {
				gAd.aggiornaGraph(new Bundle(), 25);
			}
			break;
		case 2:
			// Only the first list is sorted; notifying endLess, the adapter the list view holds,
			// redraws it.
			amAd.simpleArrayAdapter.sort(new simpleadapter.compByName());
			amAd.endLess.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Returning false lets normal menu dispatch continue after this handler.
		return false;
	}
}
