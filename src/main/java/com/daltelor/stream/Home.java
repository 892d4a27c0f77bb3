/*
 * Shows the user's home feed through postadapter, with an inflated header row above the list for
 * writing a post. The post button sends the header's text with Qapi.inviaFeed.
 * sendMessageCallback, passed by name, then clears the field, shows a toast and refreshes 25
 * posts. The photo button and the action bar actions open the publish and search screens through
 * fbApi. As in setProgress, a counter keeps the action bar spinner visible while adapter loads
 * run.
 */
package com.daltelor.stream;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.postadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AdsActivity implements  View.OnClickListener,MenuItem.OnMenuItemClickListener  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		setupActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = inflater.inflate(R.layout.fb_home_pubb_lay, null);
		vh=new Views();
		vh.listview.addHeaderView(header);
		vh.editPubb = (EditText)findViewById(R.id.fb_home_pubb_edit);
		// Clears the field only on a fresh start, so text restored from saved state is kept.
		if(savedInstanceState == null)vh.editPubb.setText("");
		vh.btnPubb = (ImageButton)findViewById(R.id.fb_home_btnpubb);
		vh.btnPubb.setOnClickListener(this);
		vh.btnFoto = (ImageButton)findViewById(R.id.fb_home_pubb_Foto);
		vh.btnFoto.setOnClickListener(this);
		vh.listview.setFastScrollEnabled(true);
		postAd = new postadapter(this,Utili.getMyID(),"home",new setProgress(),new Bundle());
		vh.listview.setAdapter(postAd.endLess);
		log.LogI("me/home request start");
		// The first fill of the list goes through caricaPostsLocalmente. aggiornaPosts is called
		// only after a successful post or on menu refresh.
		postAd.caricaPostsLocalmente();
		loadAds();
	}

	@Override
	protected void onDestroy() {
		postAd.exit();
		((ViewGroup) header).removeAllViews();
		super.onDestroy();
	}

	private void setupActionBar() {
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}});
		aBar.setTitle(getString(R.string.fb_home));
		aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) {
			@Override
			public void performAction(View view) {
				fbApi.mostraPubblicaMessaggio(Home.this, "me", Utili.getMyName(), "post", Costanti.PROFILE_TYPE_USER);
			}});
		aBar.addAction(new Utili.setAction(R.drawable.ab_cerca) {
			@Override
			public void performAction(View view) {
				fbApi.mostraCerca(Home.this);
			}});
	}	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fb_home_pubb_Foto:
			fbApi.mostraPubblicaMessaggio(this, "me", Utili.getMyName(), "foto", Costanti.PROFILE_TYPE_USER);
			break;
		case R.id.fb_home_btnpubb:
			// This shows the spinner directly rather than through Progress, and
			// sendMessageCallback hides it unconditionally, even while adapter loads are still
			// counted.
			aBar.setProgressBarVisibility(View.VISIBLE);
			Qapi.inviaFeed(this, "me",vh.editPubb.getText().toString(),"sendMessageCallback");
			break;
		}
	}
	
	/**
	 * A null response shows Qapi's error toast. A response that parses to null instead formats
	 * status.getMessage() into the fb_send_post_err text.
	 */
	public void sendMessageCallback(String url, String response, AjaxStatus status){
		aBar.setProgressBarVisibility(View.INVISIBLE);
		if(response !=null){
    		JSONObject ob=null;
    		try {ob = Qapi.parseJson(response, this);} 
    		catch (JSONException e) {e.printStackTrace();} 
    		catch (FbError e) {e.printStackTrace();}    		
    		if(ob!=null){
    			vh.editPubb.setText("");
    			Toast.makeText(this,getResources().getString(R.string.fb_send_post_OK), Toast.LENGTH_SHORT).show();
    			postAd.aggiornaPosts(new Bundle(),25);
    		}else{
    			String text = String.format(getResources().getString(R.string.fb_send_post_err),status.getMessage());
    			Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    		}
    	}else{
    		Qapi.mostraToastErrorePost(this, R.string.fb_send_post_err, status);
    	}
	}
	/**
	 * Returns the activity itself as a Context.
	 */
	public Context getContesto() {return this;}

	private class setProgress implements setProgressBar{
		@Override
		public void onStart() {
			incProgress();
		}
		@Override
		public void onComplete() {
			decProgress();
		}
	}
	private void incProgress(){
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	/**
	 * The spinner hides only when the count of running loads reaches zero or below.
	 */
	private void decProgress(){
		Progress--;
		if(Progress<=0)aBar.setProgressBarVisibility(View.INVISIBLE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Any menu item refreshes posts, which works because onCreateOptionsMenu adds only one
		// item.
		postAd.aggiornaPosts(new Bundle(),25);
		return false;
	}

	private class Views {
		private final MyListViewFix listview = (MyListViewFix)findViewById(R.id.listView1);
		private EditText editPubb;
		private ImageButton btnPubb,btnFoto;
	}
	
	private ActionBar aBar;
	private int Progress=0;
	private postadapter postAd;
	private Views vh;
	private View header;

}
