/*
 * Shows the message threads list. mess_adapter downloads the threads and fills the list, while a
 * counter keeps the action bar progress bar visible as long as any download is running. Both the
 * refresh menu item and a successful send result set the adapter's first flag and download again
 * from offset 0.
 */
package com.daltelor.stream;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.mess_adapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Messaggi extends AdsActivity implements MenuItem.OnMenuItemClickListener {
	private Views vh;
	private mess_adapter ricAd;
    private ActionBar aBar;
	private static final int ACT_SEND_MESS = 0;

    @Override
	protected void onDestroy() {
    	// Lets the adapter stop its work before the activity goes away.
    	ricAd.exit();
		super.onDestroy();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.messaggi);
	    setupActionBar();
	    vh = new Views();
	    // The setProgress wrapper connects the adapter's start and complete events to the progress
	    // counter.
	    ricAd = new mess_adapter(this, new setProgress());
	    vh.LVric.setAdapter(ricAd.messArrayAdapter);
	    vh.LVric.setFastScrollEnabled(true);
	    // The first load starts at offset 0, and later loads use the same entry point.
	    ricAd.scaricaMess(0);
	    loadAds();
    }  
    
    private void setupActionBar() {
    	this.aBar = (ActionBar)findViewById(R.id.actionBar_ref);
    	aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
		      	Messaggi.this.finish();                 
			}
		});
    	aBar.setTitle(getString(R.string.fb_messaggi));
    	aBar.addAction(new Utili.setAction(R.drawable.ab_mess_new) {
			@Override
			public void performAction(View view) {
				 // The send screen opens only if the chat preference is on and the saved
				 // permissions include "xmpp_login". Its OK result triggers a reload. Otherwise
				 // the reply screen is opened with an empty string.
				 if(preferences.SEND_PM_CHAT && Utili.getPermissions(Messaggi.this) != null && Utili.getPermissions(Messaggi.this).has("xmpp_login"))
				 	fbApi.mostraSendMessage(Messaggi.this, null, null, null, ACT_SEND_MESS);
				 else	
					 fbApi.rispondiMessaggio(Messaggi.this,"");
			}
		});
    }
    
    public void threadsCallback(String url, String response, AjaxStatus status) {    	
    	// Hands an AQuery response straight to the adapter's handler of the same name.
    	ricAd.threadsCallback(url, response, status);
    }
    
  	/**
  	 * Count of downloads that have started but not finished. The bar shows while it is above zero,
  	 * and the <= 0 check keeps it hidden even if completions outnumber starts.
  	 */
  	private int Progress = 0;
	private void incProgress() {
		this.Progress += 1;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	
	private void decProgress() {
		this.Progress -= 1;
		if(this.Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
	    return true;
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// first is set before the reload from 0, as in onActivityResult.
		ricAd.first = true;
        ricAd.scaricaMess(0);
		return false;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// Any OK result reloads the list; only the send screen is started for a result here.
		if(resultCode == RESULT_OK)
		{
			ricAd.first = true;
			ricAd.scaricaMess(0);
		}
	}
    
    private class Views {
    	private final MyListViewFix LVric = (MyListViewFix)findViewById(R.id.fb_mess_LVric);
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
}
