/*
 * Shows one checkin passed in as JSON through the intent, with its comments in a list below a
 * header that holds the checkin itself. If parsing fails, post stays null: nothing is loaded and
 * every click is ignored. Otherwise the comments are downloaded through commadapter and the header
 * fields are filled. A likes request then runs off the UI thread and posts its view changes back
 * with runOnUiThread. Clicks open profiles, the map, a list of tagged people or the likers dialog,
 * send a like, or post a comment whose callback rebuilds the screen. Like Cerca, it uses a shared
 * in-flight counter to show and hide the action bar progress bar.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.commadapter;
import com.daltelor.stream.object.CheckinOb;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.likes;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * act keeps the activity for the anonymous listeners that build dialogs, and AlD keeps the likers
 * dialog built once the likes result arrives.
 */
public class Checkin extends AdsActivity implements View.OnClickListener,MenuItem.OnMenuItemClickListener{
	private ViewHolder vh;
	private CheckinOb post;
	private commadapter commAd ;
	private int Progress=0;

	private View header;
	private AlertDialog AlD;
	private ActionBar aBar;
	private Activity act;

	@Override
	protected void onDestroy() {
		commAd.exit();
		((ViewGroup)header).removeAllViews();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);

		act=this;
		
		setupActionBar();
		
		// the checkin JSON arrives in the extras under "<package>checkin"
		String pkg=getPackageName();
		Bundle bn=getIntent().getExtras();
			try {
				// Missing extras or a missing string reach this point as a NullPointerException,
				// and, like a parse error, leave post null.
				post = new CheckinOb(Qapi.parseJson(bn.getString(pkg+"checkin"),this));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}

			vh=new ViewHolder();
			vh.editcomm=(EditText)findViewById(R.id.fb_post_edit);
			// The comment box is cleared only on a fresh start, which includes the onCreate(null)
			// reruns below.
			if(savedInstanceState==null){
			vh.editcomm.setText("");
			}
			
			vh.btncomm=(ImageButton)findViewById(R.id.fb_post_btncomm);
			vh.btncomm.setOnClickListener(this);
			
			vh.CommView= (MyListViewFix)findViewById(R.id.fb_post_LV);
			header=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.check_sing, null);
			
			// The header is added before the adapter is set, an order that older ListView versions
			// require, so the checkin scrolls together with its comments.
			vh.CommView.addHeaderView(header);
			
			vh.AvatarView=(ImageView) findViewById(R.id.fbAvatar);
			vh.AvatarView.setOnClickListener(this);
			
			vh.AllegView=(RelativeLayout) findViewById(R.id.relativeLayout3);
			vh.AllegView.setOnClickListener(this);
			
			vh.FromView=(TextView) findViewById(R.id.fbFromTo);
			vh.FromView.setOnClickListener(this);

			vh.MessageView=(TextView) findViewById(R.id.fbMess);

			vh.NameView=(TextView) findViewById(R.id.fbName);

			vh.CityView=(TextView) findViewById(R.id.fbCity);

			vh.WithView=(TextView) findViewById(R.id.fbWith);

			vh.TagsView=(TextView) findViewById(R.id.fbWithN);
			vh.TagsView.setOnClickListener(this);

			vh.DataView=(TextView) findViewById(R.id.fbDate);			

			vh.BtnIlike=(ImageButton) findViewById(R.id.fb_like_lay_btn);
			// The tag is the Boolean later passed to fbApi.like. It stays true until the likes
			// result shows that the user already likes the checkin.
			vh.BtnIlike.setTag(true);
			vh.BtnIlike.setOnClickListener(this);

			vh.LikesView=(TextView)findViewById(R.id.fb_like_lay_likes);
			
			commAd= new commadapter(this,new setProgress());
	        vh.CommView.setAdapter(this.commAd.commArrayAdapter);
	        vh.CommView.setFastScrollEnabled(true);
			// Comments, header fields and ads are loaded only when the checkin parsed.
			if(post!=null){
				Bundle bd=new Bundle();
				commAd.scaricaComm(post.id,post.from.id,bd,-1);
				riempiCampi();
				loadAds();
			}

	}

	public void commCallback(String url, String json, AjaxStatus status) {
		commAd.commCallback(url, json, status);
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
	private void riempiCampi(){
		vh.FromView.setText(post.from.name);

		vh.MessageView.setText(post.message);
		// The message row is shown only when the text is non-null and non-empty.
		if(post.message!=null&&!post.message.equals("")){
			vh.MessageView.setVisibility(View.VISIBLE);
		}else{
			vh.MessageView.setVisibility(View.GONE);
		}
		vh.NameView.setText(post.place.name);

		// A checkin without a location throws here, so the city row is hidden.
		try{
			vh.CityView.setText(post.place.location.city);
		}catch (NullPointerException e1){
			vh.CityView.setVisibility(View.GONE);
		}

		try{
			String tag="";
	    	Boolean first = true;
	    	
	    	// Tag names are joined with commas and no spaces, so tags A and B show as "A,B". When
	    	// there are no tags, post.tags is null, the loop throws, and both "with" fields are
	    	// blanked.
	    	for(int i = 0;i<post.tags.length;i++){
	    		if(!first){
	    			tag+=",";
	    		}
	    		first = false;
	    		tag+=post.tags[i].name;
	    	}
	    	vh.TagsView.setText(tag);
		}catch (NullPointerException e1){
			vh.WithView.setText("");
			vh.TagsView.setText("");
		}

		vh.DataView.setText(" "+post.created_time);
		vh.AllegView.setVisibility(View.VISIBLE);

		// The avatar is loaded only when the author has a name, sized to the view's layout width.
		if(!post.from.name.equals("")){
			Utili.setImageToView(new AQuery(this), vh.AvatarView, post.from.id,vh.AvatarView.getLayoutParams().width);
		}
		if(post.likes!=null){
			// The counter goes up before the request, and onFinish brings it back down on the UI
			// thread.
			incProgress();
			new likes(post.id, new likes.likeListener() {
				
				@Override
				public void onMalformedURLException(MalformedURLException e) {
				}
				
				@Override
				public void onIOException(IOException e) {					
				}
				
				@Override
				public void onFinish() {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							decProgress();
						}
					});
				}
				
				@Override
				public void onComplete(final likes.like lk) {					
					
					// The likers dialog is built here but only shown when the likes count is
					// tapped; picking a name opens that person's profile.
					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);
				    builder.setCancelable(true);
					builder.setTitle(String.format(act.getString(R.string.fb_post_likes),lk.count));
					builder.setItems(lk.names, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog,int which) {
								fbApi.mostraProfilo(act, lk.ids[which],lk.names[which]) ;
							}
						});
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlD = builder.create();
						    AlD.setOwnerActivity(act);
							if(lk.count==0){
								vh.LikesView.setText("");
								vh.BtnIlike.setImageResource(R.drawable.like);
								vh.BtnIlike.setTag(true);
								vh.LikesView.setOnKeyListener(null);
							}else{
								// When the user is among the likers, the count passed to the text
								// leaves them out: 3 likes including the user gives 2. The button
								// then switches to the like_ icon and a false tag.
								if(lk.Ilike){
									vh.LikesView.setText(String.format(act.getString(R.string.fb_post_Ilikeand),lk.count-1));
									vh.BtnIlike.setImageResource(R.drawable.like_);
									vh.BtnIlike.setTag(false);
								}else{
									vh.LikesView.setText(String.format(act.getString(R.string.fb_post_likesand),lk.count));
									vh.BtnIlike.setImageResource(R.drawable.like);
									vh.BtnIlike.setTag(true);
								}
								// The likes text becomes clickable only when there is at least one
								// like, which is the only path that shows AlD.
								vh.LikesView.setOnClickListener(Checkin.this);
							}
						}
					});
				}
			});
		}

	}
	@Override
	public void onClick(View v) {
		// Without a parsed checkin there is nothing to open, like or comment on.
		if(post==null) return;
		switch (v.getId()) {
		case R.id.fbAvatar:
			fbApi.mostraProfilo(this, post.from.id,post.from.name);
			break;
		

		case R.id.fbFromTo:
			fbApi.mostraProfilo(this, post.from.id, post.from.name);
			break;


		case R.id.relativeLayout3:
			// The map query is "lat,lng(name)", for example "45.1,9.2(Bar)", opened with
			// ACTION_VIEW by whatever app handles the URL.
			String ind=post.place.location.latitude+","+post.place.location.longitude;
			ind+="("+post.place.name+")";
			Intent intent = new Intent();      
	        intent.setAction(Intent.ACTION_VIEW);                   
	        intent.setData(Uri.parse("http://maps.google.com/maps?q="+ind));                        
	        startActivity(intent);
			break;

		case R.id.fbWithN:
			// A checkin without tags has no one to list.
			if(post.tags==null) break;
			// The names are copied in tag order, so onToMenuClick can use the chosen index
			// straight into post.tags.
			String[] items=new String[post.tags.length];

			for(int i = 0;i<items.length;i++){
				items[i] = new String(post.tags[i].name);
			}
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.fb_post_showprof));
			builder.setCancelable(true);
			builder.setItems(items, new onToMenuClick());
			android.app.AlertDialog PostAlD = builder.create();
			PostAlD.setOwnerActivity(act);
			PostAlD.show();

			break;

		case R.id.fb_post_btncomm:
			// Unlike the search screen, the comment is not trimmed, so a message of only spaces is
			// still sent.
			String mess=vh.editcomm.getText().toString();
			if(!mess.equals("")){
				// Input stays disabled until inviaCommentoCallback runs, which stops duplicate
				// sends.
				vh.editcomm.setEnabled(false);
				vh.btncomm.setEnabled(false);
				aBar.setProgressBarVisibility(View.VISIBLE);
				// The callback is named by a string, so inviaCommentoCallback must stay public and
				// keep this exact name.
				Qapi.inviaCommento(this, post.id, mess,"inviaCommentoCallback");
			}
			break;
		case R.id.fb_like_lay_likes:

			if(AlD!=null){
				AlD.show();
			}
			break;

		case R.id.fb_like_lay_btn:

	        	fbApi.like(this,post.id, (Boolean) vh.BtnIlike.getTag());			
			break;


		default:
			break;
		}

	}
	/**
	 * A null body means the request itself failed and the error comes from the status. A parse
	 * error or FbError puts its message in json, so the error toast shows that message instead of
	 * the raw body. A reply is a success only when it contains an "id".
	 */
	public void inviaCommentoCallback(String url, String json, AjaxStatus status) {
		aBar.setProgressBarVisibility(View.INVISIBLE);
		if(json!=null){
			log.LogI(json);
			JSONObject jo=null;
			try {
				jo = Qapi.parseJson(json,this);
			} catch (JSONException e) {
				e.printStackTrace();
				json=e.getMessage();
			} catch (FbError e) {
				e.printStackTrace();
				json=e.getMessage();
			}
			if(jo!=null && jo.has("id")){
				vh.editcomm.setText("");
				Toast.makeText(this, getResources().getString(R.string.fb_send_comm_OK), Toast.LENGTH_SHORT).show();
				// Rerunning onCreate rebuilds the views and the comment adapter, which downloads
				// the comments again, so the new comment appears.
				onCreate(null);
			}else{
				String res = String.format(getResources().getString(R.string.fb_send_comm_err), json);
				Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
			}
		}else{
			Qapi.mostraToastErrorePost(this, R.string.fb_send_comm_err, status);
		}

		// By this point vh may point at views rebuilt by onCreate; they are enabled either way.
		vh.editcomm.setEnabled(true);
		vh.btncomm.setEnabled(true);
	}
	/**
	 * Filled field by field in onCreate, because it is static and cannot call findViewById itself.
	 */
	private static class ViewHolder {
		public RelativeLayout AllegView;
		public ImageView AvatarView ;
		public TextView NameView ;
		public TextView FromView ;
		public TextView MessageView ;
		public TextView CityView ;
		public TextView DataView ;
		public TextView WithView ;
		public TextView TagsView ;		
		public TextView LikesView;		
		public ImageButton BtnIlike;
		public ImageButton btncomm;
		public EditText editcomm;
		public MyListViewFix CommView ;

	}
	/**
	 * Opens the profile of the tag chosen in the dialog built for fbWithN.
	 */
	private class onToMenuClick implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			fbApi.mostraProfilo(Checkin.this, post.tags[which].id, post.tags[which].name) ;
		}
	}
	private class setProgress implements setProgressBar{
		public void onStart(){
			incProgress();
		}
		public void onComplete(){
			decProgress();
		}
	}
	/**
	 * All requests share one count: the bar appears on any start and hides only when every request
	 * started has finished.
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
	
	//menù a tendina
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single menu entry is a refresh, which reruns onCreate to reload the checkin and its
		// comments.
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false leaves the menu item unconsumed, so normal menu handling continues after
		// the refresh.
		onCreate(null);
		return false;
	}
}
