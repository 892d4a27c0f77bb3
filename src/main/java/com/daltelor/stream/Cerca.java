/*
 * Runs a four-tab search screen for users, posts, pages and groups together, and events. Each
 * tab's list gets its own adapter, and each adapter reports request start and end through a shared
 * counter that drives the action bar's progress bar. A search starts either when the button is
 * pressed, for the current tab, or when a tab is switched to and its last shown query differs from
 * the text field. Each list's tag stores the query it last loaded, so switching tabs does not
 * reload a tab that already shows the current query.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.merge.MergeAdapter;
import com.daltelor.stream.adapters.eventiadapter;
import com.daltelor.stream.adapters.postadapter;
import com.daltelor.stream.adapters.simpleadapter;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

/**
 * Adapters are created in onCreate and released in onDestroy; Progress counts requests still in
 * flight across all of them.
 */
public class Cerca extends Activity implements View.OnClickListener, TabHost.OnTabChangeListener{
	private Views vh;
	private int Progress = 0;
	private String UserID;
	
	private simpleadapter userAD,pageAD,groupAD;
	private postadapter postAD;
	private MergeAdapter pagegroupAD;
	private eventiadapter eventAD;
	
	private ActionBar aBar;
	private TabHost th;
	
	
	@Override
	protected void onDestroy(){
		userAD.exit();
		postAD.exit();
		pageAD.exit();
		groupAD.exit();
		eventAD.exit();
		super.onDestroy();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cerca);		
		
		setupActionBar();
		th=(TabHost)findViewById(android.R.id.tabhost);
		th.setup();
		th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		final Resources res=getResources();
		
		// The tag strings given here are the names onTabChanged compares against, and the setup
		// order fixes the indexes 0 to 3 used in onClick.
		Utili.setupTab(th,R.id.fb_cerca_LVusers,"users",res.getString(R.string.fb_cerca_Tabutenti));
		Utili.setupTab(th,R.id.fb_cerca_LVposts,"posts",res.getString(R.string.fb_cerca_Tabposts));
		Utili.setupTab(th,R.id.fb_cerca_LVpag,"pages",res.getString(R.string.fb_pagine));
		Utili.setupTab(th,R.id.fb_cerca_LVevents,"events",res.getString(R.string.fb_eventi));
				
		th.setOnTabChangedListener(this);

		UserID=Utili.getMyID();
		// Views resolves its fields with findViewById in field initializers, so it must be built
		// after setContentView.
		vh=new Views();
		// The field is cleared only on a fresh start, so text restored after a configuration
		// change is kept.
		if (savedInstanceState == null) {
			vh.edit.setText("");
            }
		
		vh.btninv.setOnClickListener(this);
        
        userAD= new simpleadapter(this, new setProgress(),false,"search",new Bundle(),false);
        vh.LVuser.setAdapter(userAD.endLess);
        
        postAD=new postadapter(this,"me","home",new setProgress(),new Bundle());
        vh.LVpost.setAdapter(postAD.endLess);
        
        pageAD=new simpleadapter(this, new setProgress(),false, "search",new Bundle(),false);
        groupAD=new simpleadapter(this, new setProgress(),false, "search",new Bundle(),false);
        // Pages and groups share one list: a caption row, the page results, a second caption row,
        // then the group results.
        pagegroupAD=new MergeAdapter();
        
        pagegroupAD.addView(addSection(res.getString(R.string.fb_pagine)));
        pagegroupAD.addAdapter(pageAD.endLess);
        pagegroupAD.addView(addSection(res.getString(R.string.fb_gruppi)));
        pagegroupAD.addAdapter(groupAD.endLess);
        
        vh.LVpage.setAdapter(pagegroupAD);
        
        vh.LVpage.setFastScrollEnabled(true);
        
        eventAD=new eventiadapter(this,UserID,"search",new Bundle(),new setProgress());
        vh.LVevent.setAdapter(eventAD.evArrayAdapter);
        

	}
	/**
	 * The caption layout's root is cast straight to TextView, so that layout must have a TextView
	 * as its root.
	 */
	private View addSection(String caption) {
		View row=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.invitati_caption, null);

		((TextView) row).setText(caption);

		return(row);
	}
	/**
	 * Public, with AQuery's (url, response, status) callback shape, and it only hands the result
	 * to the event adapter.
	 */
	public void eveCallback(String url, String response, AjaxStatus status) {
		eventAD.eveCallback(url, response, status);
	}

	private void setupActionBar() {

		aBar= (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back){
			@Override
			public void performAction(View view) {
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Only the search button is handled; an empty or blank query does nothing.
		switch (v.getId()) {
		case R.id.fb_cerca_btninv:
			String nome=vh.edit.getText().toString().trim();
			if(!nome.equals("")){
				Bundle bd=new Bundle();
				bd.putString("access_token", Utili.getAccessToken(null));
				// Tab indexes follow the setupTab order: 0 users, 1 posts, 2 pages, 3 events.
				switch(th.getCurrentTab()){
				 case 0:
					cercaUser(nome, bd);
					break;
				 case 1:
					cercaPost(nome, bd);
					break;
				 case 2:
					cercaPagine(nome, bd);
					break;
				 case 3:
					 cercaEventi(nome, bd);
					 break;
				}

			}
			break;

		default:
			break;
		}

	}
	private void cercaUser(String nome,Bundle bd) {

		bd.putString("type", "user");
		bd.putString("q", nome);
		userAD.aggiornaGraph(bd,Integer.parseInt(LIMIT));
		
		vh.LVuser.setTag(nome);
	}
	private void cercaPost(String query,Bundle bd) {

		bd.putString("type", "post");
		bd.putString("q", query);
		postAD.aggiornaPosts(bd,25);
		
		vh.LVpost.setTag(query);

	}
	/**
	 * One query fires two requests, so the progress counter reaches 2 and the bar hides only after
	 * both complete.
	 */
	private void cercaPagine(String query,Bundle bd) {
		bd.putString("type", "page");
		bd.putString("q", query);

		// The group request copies the token and query, then overrides only the type, so it does
		// not change the page request's bundle.
		Bundle bu=new Bundle();
		bu.putAll(bd);
		bu.putString("type", "group");

		pageAD.aggiornaGraph(bd,Integer.parseInt(LIMIT));
		groupAD.aggiornaGraph(bu,Integer.parseInt(LIMIT));
		vh.LVpage.setTag(query);

	}
	private void cercaEventi(String query,Bundle bd) {

		bd.putString("type", "event");
		bd.putString("q", query);
		
		eventAD.first=true;
		eventAD.scaricaGraph("search",bd, Integer.parseInt(LIMIT));
		vh.LVevent.setTag(query);

	}
	private class Views {
		private final ImageButton btninv= (ImageButton) findViewById(R.id.fb_cerca_btninv);
		private final EditText edit= (EditText) findViewById(R.id.fb_cerca_edit);
		
		private final MyListViewFix LVuser = (MyListViewFix) findViewById(R.id.fb_cerca_LVusers);
		private final MyListViewFix LVpost = (MyListViewFix) findViewById(R.id.fb_cerca_LVposts);
		private final MyListViewFix LVpage = (MyListViewFix) findViewById(R.id.fb_cerca_LVpag);
		private final MyListViewFix LVevent = (MyListViewFix) findViewById(R.id.fb_cerca_LVevents);
	}
	/**
	 * Parsed to 25 at each use, the same size cercaPost passes as a literal.
	 */
	private final String LIMIT="25";
	private class setProgress implements setProgressBar{
		public void onStart(){
			incProgress();
		}
		public void onComplete(){
			decProgress();
		}
	}
	/**
	 * Each started request shows the bar; decProgress hides it only once the count drops to zero
	 * or below.
	 */
	private void incProgress(){
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	private void decProgress(){
		Progress--;
		if(Progress<=0){
			aBar.setProgressBarVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onTabChanged(String tab) {
		
		// Trimmed as in onClick, so " a" and "a" count as the same query.
		String q=vh.edit.getText().toString().trim();
		if(!q.equals("")){
			Bundle bd=new Bundle();
			bd.putString("access_token", Utili.getAccessToken(null));
			// the list tag holds the last query it showed, so a tab only reloads for a new query
			if(tab.equals("users") && !q.equals(vh.LVuser.getTag())){
			cercaUser(q,bd);
			}else if(tab.equals("posts") && !q.equals(vh.LVpost.getTag())){
				cercaPost(q, bd);
			}else if(tab.equals("pages") && !q.equals(vh.LVpage.getTag())){
				cercaPagine(q,bd);
			}else if(tab.equals("events") && !q.equals(vh.LVevent.getTag())){
				cercaEventi(q,bd);
			}
		}
		
	}


	
}
