/*
 * Lists the groups of the profile whose id arrives in the intent extras. It loads them through
 * simpleadapter on the path "<id>/groups" and shows them in an endless list. A setProgress
 * callback counts running loads, so the action bar spinner stays up until every started load
 * finishes. The menu offers refresh, which reloads 25 items, and sort by name.
 */
package com.daltelor.stream;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.daltelor.stream.adapters.simpleadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Gruppi extends AdsActivity implements MenuItem.OnMenuItemClickListener {
	
	@Override
	protected void onDestroy() {
		amAd.exit();
		super.onDestroy();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.gruppi);
		setupActionBar();
		vh = new Views();
		Bundle bd = getIntent().getExtras();
		String pkg = getPackageName();
		ID = bd.getString(pkg+"id");
		amAd = new simpleadapter(this,new setProgress(),false,ID+"/groups",new Bundle(),true);
		vh.lv.setAdapter(amAd.endLess);
		vh.lv.setFastScrollEnabled(true);
		loadAds();
	}
	
	private void setupActionBar() {
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});
		aBar.setTitle(getString(R.string.fb_gruppi));
	}
	private class setProgress implements setProgressBar {
		@Override
		public void onStart() {
			incProgress();}
		@Override
		public void onComplete() {
			decProgress();}
	}
	private void incProgress(){
		// Progress counts overlapping loads, and the spinner hides only once the count drops to
		// zero or below.
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	private void decProgress(){
		Progress--;
		if(Progress<=0)aBar.setProgressBarVisibility(View.INVISIBLE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE,1,1,R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE,2,2,R.string.fb_list_sort).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_sort);
		return true;
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()){
		case 1: amAd.aggiornaGraph(new Bundle(),25); break;
		// Sorts the inner array adapter, then notifies the endless wrapper that the list shows, so
		// the list redraws in the new order.
		case 2: amAd.simpleArrayAdapter.sort(new simpleadapter.compByName());
				amAd.endLess.notifyDataSetChanged();
				break;
				
		}
		// Returning false leaves the click unconsumed, so other handlers still run.
		return false;
	}
	
	private int Progress=0;
	private class Views {
		private MyListViewFix lv = (MyListViewFix) findViewById(R.id.fb_gruppi_LV);
	}

	private simpleadapter amAd;
	private String ID;
	private Views vh;
	private ActionBar aBar;

}
