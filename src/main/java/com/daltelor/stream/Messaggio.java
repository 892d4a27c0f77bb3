/*
 * Shows one message thread. The thread id, subject, recipient name and sender id come from intent
 * extras whose keys carry the package-name prefix, and they fill a list header. The list itself
 * belongs to messo_adapter, which downloads the messages; network replies reach it through
 * messCallback. A counter of loads in flight drives the action-bar progress indicator. The publish
 * button picks between a chat send and a plain reply, and both the refresh item and any OK
 * activity result clear the list and download it again.
 */
package com.daltelor.stream;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.messo_adapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Messaggio extends AdsActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener {
	
	/**
	 * Thread id; every download (create, refresh, activity result) is requested with it.
	 */
	private String ID;
	
	private messo_adapter messoAd;
	private ActionBar aBar;
	/**
	 * FromID is the sender used by the reply actions; after onCreate FromName holds the "to"
	 * extra, which is the name passed to the chat send.
	 */
	private String FromID, FromName;
	
	/**
	 * Loads in flight: setProgress.onStart adds one and onComplete removes one, and the bar hides
	 * only at zero or below. Two loads give 2; one finishes, 1, bar stays; the second finishes, 0,
	 * bar hides.
	 */
	private int Progress = 0;
	private static final int ACT_SEND_MESS = 0;
	
	/**
	 * The field initializers call findViewById, so an instance is valid only once setContentView
	 * has run.
	 */
	private class Views {
		private final MyListViewFix commView = (MyListViewFix) findViewById(R.id.fb_messo_LVcomm);
		private final Button BtnPubb = (Button) findViewById(R.id.fb_messo_btnpubb);
		/**
		 * Left unset by the class; onCreate assigns both after the header is attached to the list.
		 */
		private TextView subjView;
		private TextView traView;
	}
	
	/**
	 * Bridges the adapter's start/complete notifications to the shared Progress counter.
	 */
	private class setProgress implements setProgressBar{
		
		public void onStart() { incProgress();}
		public void onComplete() { decProgress();}

	};
	
	private View header;
	
	@Override
	protected void onDestroy() {
		// The adapter is stopped before the header's children are dropped and the superclass tears
		// down.
		messoAd.exit();
		((ViewGroup) header).removeAllViews();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messaggio);
        setupActionBar();
        
        Views vh = new Views();
		vh.BtnPubb.setOnClickListener(this);
		
		header = ((LayoutInflater)getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_sing,null);
        header.setPadding(0, 5, 0, 5);
        // The header is added before setAdapter further down, which older ListView versions
        // require.
        vh.commView.addHeaderView(header);
        
        vh.subjView = (TextView)findViewById(R.id.fb_info_name);
		vh.traView = (TextView)findViewById(R.id.fb_info_value);
		
		String pkg = getPackageName();
		
		Bundle bd = getIntent().getExtras();
		// Extras keys are prefixed with the package name; the sender must use the same prefix,
		// e.g. "com.daltelor.stream" + "id".
		ID = bd.getString(pkg + "id");
		
		FromName = bd.getString(pkg + "subj");
		vh.subjView.setText(FromName);
		// An empty subject collapses its view to zero height instead of leaving a blank row.
		if(FromName.equals("")) vh.subjView.getLayoutParams().height = 0;
		
		FromName = bd.getString(pkg + "to");
		// Header text is the fb_mess_trame string, a comma and space, then the recipient name.
		String mIntestazione = getString(R.string.fb_mess_trame) + ", " + FromName;
		vh.traView.setText( mIntestazione );
		vh.traView.setOnClickListener(this);
        
		messoAd = new messo_adapter(this, new setProgress(), vh.commView);
		vh.commView.setAdapter(messoAd.messoArrayAdapter);
		vh.commView.setFastScrollEnabled(true);
		
		FromID = bd.getString(pkg + "fromid");
		
		messoAd.scaricaMessaggi(ID, null, 0);
		
	    loadAds();
		
	}
	
	private void setupActionBar() {
    	
        aBar = (ActionBar) findViewById(R.id.actionBar_ref);
        aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
            public void performAction(View view) {
            	finish();
            }
        });
    }

	/**
	 * Passes the network reply to the adapter unchanged.
	 */
	public void messCallback(String url, String json, AjaxStatus status){
		
		messoAd.messCallback(url, json, status);
		
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fb_messo_btnpubb:
			// Chat send needs three things: the SEND_PM_CHAT preference on, a single recipient,
			// and stored permissions that include "xmpp_login". Otherwise the reply goes to
			// FromID, or to null when the thread has several recipients.
			if(preferences.SEND_PM_CHAT && !messoAd.MultiRecipients &&
					Utili.getPermissions(this)!=null && Utili.getPermissions(this).has("xmpp_login")) fbApi.mostraSendMessage(this, FromID, FromName, null, ACT_SEND_MESS);
			else
				if(!messoAd.MultiRecipients) fbApi.rispondiMessaggio(this, FromID);
				else fbApi.rispondiMessaggio(this, null);
			break;
		// Tapping the header's recipient line opens the adapter's profile dialog.
		case R.id.fb_info_value:
			messoAd.profileViewDialog(this);
			break;
		}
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
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this)
			.setIcon(R.drawable.ic_menu_refresh);
        return true;
    }
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Refresh empties the list and sets first to false before the same download onCreate
		// starts.
		messoAd.messoArrayAdapter.clear();
		messoAd.first = false;
		messoAd.scaricaMessaggi(ID, null, 0);
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any RESULT_OK from a started activity reloads the thread in place, as the refresh does;
	    // requestCode is not checked.
	    if(resultCode == RESULT_OK) {
	    	messoAd.messoArrayAdapter.clear();
	    	messoAd.scaricaMessaggi(ID, null, 0);
	    }
	}
	
}
