/*
 * Shows the notification list through notif_adapter, which onCreate only wires to the list view
 * without requesting a download itself. The options menu has refresh (id 1) and mark-all-read (id
 * 2). On destroy the adapter is stopped and disconnected from its service, and Utili.notif is
 * cleared. An OK activity result reloads the session and preferences before refreshing.
 */
package com.daltelor.stream;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.daltelor.stream.adapters.notif_adapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Notifiche extends AdsActivity implements MenuItem.OnMenuItemClickListener{
	
	private Views vh;
	
	private notif_adapter notAd;
	private ActionBar aBar;
	
	private int Progress = 0;
	
	/**
	 * Its initializer calls findViewById, so it is created after setContentView.
	 */
	private class Views{
		
		private final MyListViewFix LVnotif = (MyListViewFix) findViewById(R.id.fb_notif_LVnotif);
		
	}
	
	private class setProgress implements setProgressBar{
		
		public void onStart() { incProgress();}
		public void onComplete() { decProgress();}
		
	};
	
	@Override
	protected void onDestroy() {
		notAd.exit();
		notAd.scollegaServizio();
		// The shared static reference is cleared after the adapter has been stopped and
		// disconnected.
		Utili.notif = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notifiche);
		
		setupActionBar();
		
		vh = new Views();
		
		notAd = new notif_adapter(this, new setProgress());
		vh.LVnotif.setAdapter(notAd.notifArrayAdapter);
		vh.LVnotif.setFastScrollEnabled(true);
		
		loadAds();
		
	}
	
	private void setupActionBar() {
		
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			public void performAction(View view) {
				finish();
			}
		});
		
		aBar.setTitle(getString(R.string.fb_notifiche));
	}
	
	private void incProgress() {
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	
	private void decProgress() {
		Progress--;
		if(Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids 1 and 2 are what onMenuItemClick switches on.
		menu.add(Menu.NONE, 1, Menu.FIRST, R.string.fb_aggiorna)
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, 2, Menu.FIRST + 1, R.string.fb_notif_mark)
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_mark);
		return true;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Setting first before scaricaNotifiche forces a reload from the start.
			notAd.first = true;
			notAd.scaricaNotifiche();
			break;
		case 2:
			notAd.markAllRead();
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// Session and preferences are reloaded before the refresh, so it uses the updated
			// state.
			Utili.loadSession(true, this);
			preferences.load(this);
			notAd.first = true;
			notAd.scaricaNotifiche();
		}
	}
	
}
