/*
 * Shows a profile screen for a user, group or page whose id and name arrive as launch-intent
 * extras, using five tabs: feed, info, albums, photos and videos. onCreate builds the views and
 * one adapter per tab, then starts scaricaInfoTask to fetch the profile's name, picture and type.
 * That type decides which tabs and menu items are hidden, whether the posting header stays,
 * whether a friendship check runs and which info fields are requested. Albums, photos and videos
 * load only when their tab is first selected, using each adapter's first flag, and the refresh
 * menu item sets that flag again. A shared counter, fed by setProgress, keeps the action bar's
 * progress bar visible while any adapter load is running.
 */
package com.daltelor.stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.merge.MergeAdapter;
import com.daltelor.stream.adapters.albumadapter;
import com.daltelor.stream.adapters.fotoadapter;
import com.daltelor.stream.adapters.infoadapter;
import com.daltelor.stream.adapters.postadapter;
import com.daltelor.stream.adapters.videoadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles tab changes, button clicks and menu-item clicks, so each handler tells its
 * sources apart by tab tag, view id or item id.
 */
public class Profilo extends AdsActivity implements OnTabChangeListener, OnClickListener, OnMenuItemClickListener {

	/**
	 * The final fields call findViewById when the object is built, so it must be created after
	 * setContentView. The three publishing widgets are assigned later in onCreate.
	 */
	private final class Views {

		private final ImageView avatarView = (ImageView) findViewById(R.id.fb_prof_avatar);
		private final TextView nomeView = (TextView) findViewById(R.id.fb_prof_name);
		private final ImageView addFrView = (ImageView) findViewById(R.id.fb_prof_addfr);
		private final MyListViewFix LVfeedView = (MyListViewFix) findViewById(R.id.fb_prof_LVfeed);
		private final MyListViewFix LVinfoView = (MyListViewFix) findViewById(R.id.fb_prof_LVinfo);
		private final MyListViewFix LValbumsView = (MyListViewFix) findViewById(R.id.fb_prof_LVfoto);
		private final GridView GLfotoView = (GridView) findViewById(R.id.fb_prof_grid_foto);
		private final MyListViewFix LVvideoView = (MyListViewFix) findViewById(R.id.fb_prof_LVvideo);
		private ImageButton btnFoto;
		private ImageButton btnPubb;
		private EditText editPubb;

	}

	/**
	 * The "me" default is replaced in onCreate by the id extra before any request uses it.
	 */
	private String ID = "me";
	private String Name;
	/**
	 * Counts adapter loads that are still running. The bar is hidden only when this drops to zero
	 * or below.
	 */
	private int Progress = 0;
	/**
	 * Stays unknown until scaricaInfoTask finishes. The menus, tab handlers and post dialog read
	 * it, so they see unknown until then.
	 */
	private int type = Costanti.PROFILE_TYPE_UNKNOW;

	private ActionBar aBar;

	private TabHost th;

	private Views views;

	private View header;
	
	private infoadapter infoAd;
	private postadapter postAd;
	private fotoadapter fotoAd;
	private videoadapter vitagAd;
	private videoadapter viupdAd;
	private albumadapter albumAd;
	
	/**
	 * Cleared in onDestroy so that an info task finishing later skips all UI work.
	 */
	private boolean running = true;
	
	/**
	 * Connects each adapter's start and finish events to the shared counter. Each adapter gets its
	 * own instance, but all of them change the same Progress field.
	 */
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
    
	@Override
	protected void onDestroy() {
		running = false;
		if(header != null)((ViewGroup)header).removeAllViews();
		postAd.exit();
		albumAd.exit();
		fotoAd.exit();
		infoAd.exit();
		viupdAd.exit();
		vitagAd.exit();
		super.onDestroy();
	}

	@SuppressLint("NewApi") 
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilo);

		setupActionBar();

		// Must follow setContentView, because the Views field initializers look up views in that
		// layout.
		views = new Views();
		// Kept hidden until sonoAmiciCallback finds no existing relation.
		views.addFrView.setVisibility(View.GONE);
		views.addFrView.setOnClickListener(this);
		
		String pkg = getPackageName();
		// Extras are keyed by the package name followed by "name" or "id".
		Name = getIntent().getExtras().getString(pkg+"name");
		views.nomeView.setText(Name);
		ID = getIntent().getExtras().getString(pkg+"id");

		// The posting header (text box, send and photo buttons) is added above the feed before the
		// feed's adapter is set.
		header = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fb_home_pubb_lay, null);
		views.LVfeedView.addHeaderView(header);
		views.editPubb = (EditText) findViewById(R.id.fb_home_pubb_edit);
		
		// The draft is cleared only on a fresh start, not when the activity is being restored.
		if(savedInstanceState == null){
			views.editPubb.setText("");}
		views.btnPubb = (ImageButton) findViewById(R.id.fb_home_btnpubb);
		views.btnPubb.setOnClickListener(this);
		views.btnFoto = (ImageButton) findViewById(R.id.fb_home_pubb_Foto);
		views.btnFoto.setOnClickListener(this);
		
		th = (TabHost) findViewById(android.R.id.tabhost);
		th.setup();
		
		
		th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Resources res = getResources();
		// The setup order fixes tab indexes: feed 0, info 1, alb 2, foto 3, video 4. onPostExecute
		// hides tabs by these indexes, and the tags are matched in onTabChanged and
		// onMenuItemClick.
		Utili.setupTab(th, R.id.fb_prof_LVfeed, "feed", res.getString(R.string.fb_bacheca));
		Utili.setupTab(th, R.id.fb_prof_LVinfo, "info", res.getString(R.string.fb_info));
		Utili.setupTab(th, R.id.fb_prof_LVfoto, "alb", res.getString(R.string.fb_albums));
		Utili.setupTab(th, R.id.fb_prof_grid_foto, "foto", res.getString(R.string.fb_foto));
		Utili.setupTab(th, R.id.fb_prof_LVvideo, "video", res.getString(R.string.fb_video));
		th.setOnTabChangedListener(this);

		views.LVfeedView.setFastScrollEnabled(true);
		
		// The feed adapter is bound to ID and the "feed" edge at creation. Info, album and video
		// adapters receive the id only when they are asked to load.
		postAd = new postadapter(this, ID, "feed", new setProgress(), new Bundle());
		views.LVfeedView.setAdapter(postAd.endLess);
		infoAd = new infoadapter(this, new setProgress());
		views.LVinfoView.setAdapter(infoAd.infoArrayAdapter);
		albumAd = new albumadapter(this, new setProgress());
		views.LValbumsView.setAdapter(albumAd.albumArrayAdapter);
		fotoAd = new fotoadapter(this, ID, new setProgress());
		views.GLfotoView.setAdapter(fotoAd.fotoArrayAdapter);
		// Two separate video adapters are used, one for uploaded videos and one for tagged ones,
		// so that videoCallback can send each reply to its own list.
		viupdAd = new videoadapter(this, new setProgress());
		vitagAd = new videoadapter(this, new setProgress());
		
		// The video tab shows one list with two captioned sections: uploaded videos first, then
		// tagged videos.
		MergeAdapter adapter = new MergeAdapter();
        adapter.addView(addSection(res.getString(R.string.fb_video_uploaded)));
        adapter.addAdapter(viupdAd.videoArrayAdapter);
        adapter.addView(addSection(res.getString(R.string.fb_video_tagged)));
        adapter.addAdapter(vitagAd.videoArrayAdapter);
        views.LVvideoView.setAdapter(adapter);
        
        views.LVvideoView.setFastScrollEnabled(true);
		(new scaricaInfoTask()).executeOnThreadPool(ID, views, infoAd);
		loadAds();
	}

	/**
	 * The inflated caption layout's root must be a TextView, because it is cast directly.
	 */
	private View addSection(String title){
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.invitati_caption, null);
		((TextView)view).setText(title);
        return view;
    }

	private class scaricaInfoTask extends ParallelAsyncTask<Object, Void, Void>{

		Bundle bd;
		String ID;
		String name = "";
		String picture = ID;
		Views views;
		infoadapter adap;
		
		/**
		 * Sent only when the profile turns out to be a user. Pages and groups get an empty field
		 * list.
		 */
		private final String userFields="name,link,about,bio,birthday,email,hometown,location,quotes,relationship_status,significant_other,website,activities,books,interests,likes.limit(1000),movies,music,television,username";
		
		@Override
		protected Void doInBackground(Object... params) {
			ID = (String) params[0];
			views = (Views) params[1];
			adap = (infoadapter) params[2];

			bd = new Bundle();
			// Metadata is requested so that the profile type can still be read from metadata.type
			// when the top-level type is empty.
			bd.putString("metadata", "1");
			bd.putString("fields", "name,picture");
			bd.putString("access_token", Utili.getAccessToken(ID));
			bd.putString("format", "json");
			String str = "";
			try {
				// If the request fails, str stays empty, so parsing yields no object and the
				// fields below keep their defaults.
				str = Qapi.openUrl(Profilo.this, "https://graph.facebook.com/"+ ID, "GET", bd);
			} catch (Qapi.QapiError e) {
				e.printStackTrace();
			}
			JSONObject ob = null;
			try {
				ob = Qapi.parseJson(str, Profilo.this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}
			String type="";
			if(ob != null){
			name = ob.optString("name");
			type = ob.optString("type");
			try {
				// The URL sits at picture.data.url. If any level is missing, the exception is
				// caught and picture keeps its earlier value.
				picture = ob.optJSONObject("picture").optJSONObject("data").optString("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			
			if(ob!=null && "".equals(type)){
				ob=ob.optJSONObject("metadata");
				if(ob!=null)type=ob.optString("type");
			}
			
			// Anything but a user or a group, including a failed or empty response, counts as a page.
			if(type.equals("user"))Profilo.this.type = Costanti.PROFILE_TYPE_USER;
			else
			if(type.equals("group"))Profilo.this.type = Costanti.PROFILE_TYPE_GROUP;
			else
				Profilo.this.type = Costanti.PROFILE_TYPE_PAGE;
			// Emptied so that onPostExecute starts from a blank bundle and adds fields only for
			// user profiles.
			bd.clear();
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			// After onDestroy the UI is not touched, and neither the friendship check nor the info
			// load is started.
			if(running){
			if(type == Costanti.PROFILE_TYPE_USER){
				bd.putString("fields", userFields);
			}
			else
			if(type == Costanti.PROFILE_TYPE_PAGE){
				
			}
			else
			if(type == Costanti.PROFILE_TYPE_GROUP){
								
			}
			// For another user's profile, the friendship state is checked asynchronously and the
			// posting header is removed from the feed.
			if(type == Costanti.PROFILE_TYPE_USER && !ID.equals(Utili.getMyID())){
				Qapi.sonoAmici(Profilo.this, ID, "sonoAmiciCallback");
				views.LVfeedView.removeHeaderView(header);
			}
				views.addFrView.setVisibility(View.GONE);
				// Groups have no albums or video tabs. Switching to tab 0 first ensures the tab
				// being hidden is not the one currently shown.
				if(type == Costanti.PROFILE_TYPE_GROUP){
					th.setCurrentTab(0);
					th.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
					th.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
				}
			
			// Info loading waits for the type, because the bundle only carries userFields once the
			// profile is known to be a user.
			adap.scaricaInfo(ID, bd);
			
			if(!name.equals("")){
				views.nomeView.setText(name);
			}
			// The image request is sized to the avatar's layout width.
			Utili.setImageToView(new AQuery(Profilo.this), views.avatarView, picture, views.avatarView.getLayoutParams().width);
			super.onPostExecute(result);
		}}
	}

	/**
	 * The three callbacks below pass network replies unchanged to the matching adapter.
	 */
	public void infoCallback(String url, String response, AjaxStatus status) {
		infoAd.infoCallback(url, response, status);
	}

	public void fotoCallback(String url, String response, AjaxStatus status) {
		fotoAd.fotoCallback(url, response, status);
	}

	public void albumCallback(String url, String response, AjaxStatus status) {
		albumAd.albumCallback(url, response, status);
	}

	private void setupActionBar() {
		aBar = (ActionBar)findViewById(R.id.actionBar_ref);
		// The back action closes the screen. The publish action opens the post dialog for this
		// profile using the name currently shown and the type known so far.
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});
		aBar.setTitle(getString(R.string.fb_profilo));
		aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) {
			@Override
			public void performAction(View view) {
				fbApi.mostraPubblicaMessaggio(Profilo.this, ID, views.nomeView.getText()
						.toString(), "post", type);
			}
		});
	}

	/**
	 * Shows the add button only when the reply's data array is empty. The icon depends on the
	 * type.
	 */
	public void sonoAmiciCallback(String url, String response, AjaxStatus status) {
		if(response!=null){
			JSONObject ob = null;
			try {
				ob = Qapi.parseJson(response, this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}
			if(ob != null){
		// Defaults to "1", so a reply without a data array leaves the button hidden.
		String resp = "1";
		try {
			JSONArray JA_data = Qapi.parseJson(response, this).getJSONArray("data");
			resp = String.valueOf(JA_data.length());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FbError e) {
			e.printStackTrace();
		}
		log.LogI("amicizia = "+resp);
		if(resp.equals("0")){
			if(type == Costanti.PROFILE_TYPE_USER){
				views.addFrView.setImageResource(R.drawable.amici_add);
			}
			else{views.addFrView.setImageResource(R.drawable.pagine_add);
			}
			views.addFrView.setVisibility(View.VISIBLE);
		}
		else  views.addFrView.setVisibility(View.GONE);
		}}
		else{
			log.LogE(status.getMessage());
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if(tabId.equals("alb")){
			if(albumAd.first)albumAd.scaricaAlbums(ID);
		}
		else
			if(tabId.equals("foto")){
				if(fotoAd.first)fotoAd.scaricaFotos(type == Costanti.PROFILE_TYPE_GROUP);
			}
		else
			if(tabId.equals("video"))
			{
				if(vitagAd.first){
				if(type == Costanti.PROFILE_TYPE_USER)vitagAd.scaricaVideos(ID, false);}
				if(viupdAd.first)viupdAd.scaricaVideos(ID, true);
			}
	}

	/**
	 * The uploaded check must come first. A URL ending in "42/videos/uploaded" also contains
	 * "42/videos", so with the reverse order uploaded replies would reach the tagged list.
	 */
	public void videoCallback(String url, String response, AjaxStatus status) {
		if(url.contains(ID+"/videos/uploaded"))viupdAd.videoCallback(url, response, status);
		else
			if(url.contains(ID+"/videos"))vitagAd.videoCallback(url, response, status);
	}

	private void incProgress(){
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}

	/**
	 * Two loads raise Progress to 2. The first completion leaves 1 and the bar stays visible; the
	 * second leaves 0 and hides it.
	 */
	private void decProgress(){
		Progress--;
		if(Progress <= 0){
			aBar.setProgressBarVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fb_home_pubb_Foto:
			fbApi.mostraPubblicaMessaggio(this,ID,Name,"foto",type);
			
			break;
		case R.id.fb_home_btnpubb:
			// Sending a post shows the bar directly rather than through the counter.
			// sendMessageCallback hides it whatever the counter holds.
			aBar.setProgressBarVisibility(View.VISIBLE);
			Qapi.inviaFeed(this, ID, views.editPubb.getText().toString(), "sendMessageCallback");
			break;
		
		case R.id.fb_prof_addfr:
			if(type == Costanti.PROFILE_TYPE_USER){
			fbApi.inviaRichAmicizia(this, ID);
			}
			break;
		}
	}
	
	/**
	 * On a successful reply, the draft is cleared, a toast is shown and the first 25 feed posts
	 * are reloaded. If the reply does not parse, the status message is shown instead.
	 */
	public void sendMessageCallback(String url, String response, AjaxStatus status) {
		aBar.setProgressBarVisibility(View.INVISIBLE);
		if(response != null){
			JSONObject ob = null;
			try {
				ob = Qapi.parseJson(response, this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}
			if(ob != null){
				views.editPubb.setText("");
				Toast.makeText(this, getResources().getString(R.string.fb_send_post_OK), Toast.LENGTH_SHORT).show();
				postAd.aggiornaPosts(new Bundle(), 25);
			}
			else{
				String text = String.format(getResources().getString(R.string.fb_send_post_err),status.getMessage() );
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Qapi.mostraToastErrorePost(this, R.string.fb_send_post_err, status);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Resources res =  getResources();
		int order = 1;
		menu.add(Menu.NONE, order, order, res.getString(R.string.fb_aggiorna))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_refresh);
		
		if(ID.equals(Utili.getMyID()))
			menu.add(Menu.NONE, 2, 2, res.getString(R.string.fb_amici))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_amici);
		
		menu.add(Menu.NONE, 3, 3, res.getString(R.string.fb_eventi))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_eventi);
		
		menu.add(Menu.NONE, 4, 4, res.getString(R.string.fb_gruppi))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_gruppi);
		
		menu.add(Menu.NONE, 5, 5, res.getString(R.string.fb_pagine))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_pagine);
		
		menu.add(Menu.NONE, 6, 6, res.getString(R.string.fb_note))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_note);
		
		menu.add(Menu.NONE, 7, 7, res.getString(R.string.fb_checkins))
		.setOnMenuItemClickListener(this)
		.setIcon(R.drawable.ic_menu_checkins);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(5).setVisible(type == Costanti.PROFILE_TYPE_USER); // page
		if(type == Costanti.PROFILE_TYPE_GROUP){// group
		menu.removeItem(3); //eventi
		menu.removeItem(4);//gruppi
		menu.removeItem(6);//note
		}
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem arg0) {
		switch (arg0.getItemId()) {
		
		case 1:
			if(th.getCurrentTabTag().equals("feed"))postAd.aggiornaPosts(new Bundle(), 25);
			else
				if(th.getCurrentTabTag().equals("info"))(new scaricaInfoTask()).executeOnThreadPool(ID, views, infoAd);
				else
					if(th.getCurrentTabTag().equals("alb")){
						albumAd.first = true;
						albumAd.scaricaAlbums(ID);
					}
					else
						if(th.getCurrentTabTag().equals("foto")){
							fotoAd.first = true;
							fotoAd.scaricaFotos(type == Costanti.PROFILE_TYPE_GROUP);
						}
						else
							if(th.getCurrentTabTag().equals("video")){
								vitagAd.first = true;
								if(type == Costanti.PROFILE_TYPE_USER)vitagAd.scaricaVideos(ID, false);
								viupdAd.first = true;
								viupdAd.scaricaVideos(ID, true);
							}
			break;
		case 2:
			fbApi.mostraAmici(this, ID);	
			break;
		case 3:
			fbApi.mostraEventi(this, ID, Name, type);
			break;		
		case 4:
			fbApi.mostraGruppi(this, ID);	
			break;
		case 5:
			fbApi.mostraLikes(this, ID);
			break;
		case 6:
			fbApi.mostraNote(this, ID, Name, type);
			break;
		case 7:
			fbApi.mostraCheckins(this, ID);
			break;
		}
		// Returning false leaves the click unconsumed, so normal menu handling continues.
		return false;
	}
}
