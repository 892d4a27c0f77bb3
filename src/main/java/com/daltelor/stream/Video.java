/*
 * Shows one video's details in a list whose header holds the picture, name, description, author,
 * date and tags, with the comments below. onCreate reads the ID and picture from the intent extras
 * and calls scaricaDati, which starts a Graph request for the video and a separate likes lookup.
 * The video reply is parsed into obj_foto; setFoto copies it into ft in the background, fills the
 * header on the main thread, then loads the picture and asks commadapter for the comments. A
 * shared Progress counter keeps the action-bar spinner visible while any counted request is
 * pending, and isrunning stops late task callbacks from touching views after onDestroy.
 */
package com.daltelor.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.commadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.likes;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video extends AdsActivity implements View.OnClickListener,MenuItem.OnMenuItemClickListener{

	/**
	 * Spinner hooks used by scaricaDati and setFoto; onCreate assigns it before calling
	 * scaricaDati, which calls PB.onStart at once.
	 */
	private setProgressBar PB;
    private ViewHolder vh;
    private View header;
    private commadapter commAd;
    private likes.like lk;
    /**
     * Dialog listing who liked the video; it stays null until the likes lookup completes, so
     * tapping the likes text before then does nothing.
     */
    private AlertDialog AlD;
    private ActionBar aBar;
    /**
     * Count of counted requests in flight; incProgress and decProgress change it, and the spinner
     * is hidden once it reaches zero or less.
     */
    private int Progress=0;

    /////////////////////////////JSON//////////////////////////
    private class tags{
    	String ID;
    	String name;
    	String x;
    	String y;
    }
    /**
     * Only ID and picture are set before setFoto runs; the other fields stay null until the Graph
     * reply has been copied in.
     */
    private class foto{
    	String ID;
    	String name;
    	String description;
    	String picture;
    	String source;
    	String cr_time;
    	String up_time;
    	String fromName;
    	String fromId;
    	String embed_html;
    	String Stags;
    	Boolean Ilike=false;
    	ArrayList<tags> tags=new ArrayList<Video.tags>();
    }
    private foto ft;
    /**
     * Set by the ajax callback in scaricaDati and read by setFoto.doInBackground, so the callback
     * assigns it before starting the task.
     */
    private JSONObject obj_foto;
    
    /**
     * Cleared first in onDestroy so that setFoto's main-thread callbacks, which check it, leave
     * the views alone while they are torn down.
     */
    private boolean isrunning=true;
    @Override
    protected void onDestroy() {
    	isrunning=false;
    	resetStatus();
    	// exit and header cleanup come after resetStatus, because resetStatus still uses the
    	// adapter and the header views.
    	commAd.exit();
    	((ViewGroup)header).removeAllViews();
    	super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.foto);
        setupActionBar();
        MyListViewFix lv=(MyListViewFix)findViewById(R.id.fb_foto_LV);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = inflater.inflate(R.layout.video_sing, null);
        lv.addHeaderView(header);
        
        Bundle bd=getIntent().getExtras();
        String pkg=getPackageName();
         
        ft=new foto();
        // The extras keys are the package name followed by "id" or "picture", so the launching
        // code must build them the same way.
        ft.ID=bd.getString(pkg+"id");
        ft.picture=bd.getString(pkg+"picture");
		// The adapter gets its own setProgress instance, so its work moves the same Progress
		// counter as this activity.
		commAd=new commadapter(this, new setProgress());
		lv.setAdapter(commAd.commArrayAdapter);
		lv.setFastScrollEnabled(true);

        vh=new ViewHolder();
        if(savedInstanceState==null)vh.editcomm.setText("");//annulla l'edit comm
        
        vh.btncomm.setOnClickListener(this);
        vh.fromView.setOnClickListener(this);
        vh.imgView.setOnClickListener(this);
        vh.btnlike.setTag(true);//per il like.aggiunge un like.
        vh.btnlike.setOnClickListener(this);
        PB=new setProgress();
		
		scaricaDati();

        loadAds();
	}
	
    /**
     * Looks up the header's views once through the activity's findViewById, so the other methods
     * can reach them through vh.
     */
    private class ViewHolder {
        private final ImageView imgView;
        private final TextView descrView,nameView,crView,fromView,tagsView,tagsTextView,likes;
        private final ImageButton btnlike;
        private final EditText editcomm;
        private final ImageButton btncomm;

        private ViewHolder() {
            imgView = (ImageView) findViewById(R.id.fb_video_img);
            descrView=(TextView)findViewById(R.id.fb_video_descr);
            nameView=(TextView)findViewById(R.id.fb_video_name);
            crView=(TextView)findViewById(R.id.fb_video_crtime);
            fromView=(TextView)findViewById(R.id.fb_video_from);
            tagsView=(TextView)findViewById(R.id.fb_video_tags);
            tagsTextView=(TextView)findViewById(R.id.fb_video_textView3);
            likes=(TextView)findViewById(R.id.fb_like_lay_likes);
            btnlike=(ImageButton) findViewById(R.id.fb_like_lay_btn);
            editcomm=(EditText)findViewById(R.id.fb_post_edit);
            btncomm=(ImageButton)findViewById(R.id.fb_post_btncomm);
        }
    }
    
    public void commCallback(String url, String json, AjaxStatus status) {
    	commAd.commCallback(url, json, status);
    }
    private void setupActionBar() {
		aBar=(ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back)
		{
			public void performAction(View view)
			{
				finish();
			};
		});
		aBar.addAction(new Utili.setAction(R.drawable.ab_save)
		{
			public void performAction(View view)
			{
				// source is empty until setFoto has filled it, so the save action does nothing
				// before the video data has loaded.
				if (!TextUtils.isEmpty(ft.source)){
					FileIO.downloadFileWithProgress(Utili.cont,ft.source);
				}
	        }
		});
    }

	/**
	 * Every call adds one to the spinner counter. The counter comes back down when the reply is
	 * null, does not parse or cannot be handed to setFoto, or when setFoto finishes while the
	 * activity is still running.
	 */
	private void scaricaDati() {

		PB.onStart();
		AQuery aq=new AQuery(this);
        String url_service="https://graph.facebook.com/"+ft.ID+"?access_token="+Utili.getAccessToken(null);
        aq.ajax(url_service,String.class, new AjaxCallback<String>(){
			@Override
			public void callback(String url, String json, AjaxStatus status) {
	            if(json!=null){
	                // a reply that does not parse leaves no earlier video data to show again
	                obj_foto=null;
	                try {
	                	obj_foto=Qapi.parseJson(json,Video.this);
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (FbError e1) {
						e1.printStackTrace();
					}
	                if(obj_foto!=null){ 
	    				try {
	    					new setFoto().executeOnThreadPool();
	    				} catch (RejectedExecutionException e) {e.printStackTrace(); PB.onComplete();}
	                }else
	                	PB.onComplete();
	            }else
					PB.onComplete();
	 		}
        });
        
        // Runs alongside the video request and never touches the spinner counter; the dialog is
        // built here, while every view change is posted through runOnUiThread.
        new likes(ft.ID,new likes.likeListener(){
 			@Override
 			public void onMalformedURLException(MalformedURLException e) {}
 			@Override
 			public void onIOException(IOException e) {}
 			@Override
 			public void onFinish() {}
 			@Override
 			public void onComplete(final likes.like lk) {
 				Video.this.lk=lk;
 	        	final AlertDialog.Builder builder = new AlertDialog.Builder(Video.this);
 	        	builder.setCancelable(true);
 				builder.setTitle(String.format(getResources().getString(R.string.fb_post_likes),Video.this.lk.count));
 	        	// Tapping row which opens the profile at ids[which], so names and ids must line up
 	        	// index by index.
 	        	builder.setItems(Video.this.lk.names, new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						fbApi.mostraProfilo(Video.this,lk.ids[which], lk.names[which]);
 					}
 	    		});
 				
 				Video.this.runOnUiThread(new Runnable() {					
 					@Override
 					public void run() {
 						AlD = builder.create();
 						AlD.setOwnerActivity(Video.this);
 						// The button tag is true when the user has not liked the video (no likes,
 						// or Ilike false) and false when they have.
 						if(lk.count==0){
 		 					vh.likes.setText("");
 		 					vh.btnlike.setImageResource(R.drawable.like);
 		 					vh.btnlike.setTag(true);
 		 					vh.likes.setOnClickListener(null);
 		 				}else{
 		 					if(lk.Ilike){ 					
 		 						// The user is left out of the number: with count 5 and Ilike true
 		 						// the text is formatted with 4.
 		 						vh.likes.setText(String.format(getResources().getString(R.string.fb_post_Ilikeand),(lk.count-1)));
 		 						vh.btnlike.setImageResource(R.drawable.like_);
 		 						vh.btnlike.setTag(false);
 		 					}else{
 		 						vh.likes.setText(String.format(getResources().getString(R.string.fb_post_likesand),lk.count));
 		 						vh.btnlike.setImageResource(R.drawable.like);
 		 						vh.btnlike.setTag(true);
 		 					}
 		 					vh.likes.setOnClickListener(Video.this);							
 		 				}
 					}
 				});
 			}		
 		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Empty text is ignored; otherwise input is disabled and incProgress is called until
		// inviaCommentoCallback decrements and re-enables.
		case R.id.fb_post_btncomm:{
			String comm=vh.editcomm.getText().toString(); 
			if(!comm.equals("")){
				vh.editcomm.setEnabled(false);
				vh.btncomm.setEnabled(false);
				incProgress();
				// The reply handler is named by this string, so inviaCommentoCallback has to keep
				// that exact name.
				Qapi.inviaCommento(this,ft.ID,comm, "inviaCommentoCallback");
			}
			break;}
		case R.id.fb_like_lay_likes:{
			if(AlD!=null)
				AlD.show();
			break;}
		case R.id.fb_like_lay_btn:
			// Passes the tag set by the likes lookup as fbApi.like's flag; it starts as true in
			// onCreate before any like data arrives.
			fbApi.like(this,ft.ID,(Boolean)v.getTag());
			break;
		case R.id.fb_video_img:
			fbApi.mostraFullVideo(this,ft.source);
			break;
		case R.id.fb_video_from:
			fbApi.mostraProfilo(this,ft.fromId, ft.fromName);
			break;
		default:
			break;
		}		
	}
	/**
	 * Empties the picture, tags, tag text and comment list.
	 */
	private void resetStatus(){
		// Dropping the background drawable's callback keeps the drawable from holding a reference
		// to the view.
		if(vh.imgView.getBackground()!=null)vh.imgView.getBackground().setCallback(null);
		vh.imgView.setImageBitmap(null);
		// This restores the image's default size.
		vh.imgView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
		vh.imgView.getLayoutParams().width=ViewGroup.LayoutParams.FILL_PARENT;
		ft.tags.clear();ft.Stags=null;
		vh.tagsView.setText("");
		commAd.commArrayAdapter.clear();
	}
	private class setFoto extends ParallelAsyncTask<Void, foto, Void>{
		private String tagNames="";
		private String picture="";
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject foto=Video.this.obj_foto;
			if (foto!=null){
				Video.this.ft.name=foto.optString("name");
				Video.this.ft.description=foto.optString("description");
				// optString returns "" for a missing key, so a video without a name gets the
				// fallback string.
				if(ft.name.equals("")) ft.name = getResources().getString(R.string.fb_foto_noname);
				Video.this.ft.embed_html=foto.optString("embed_html");
				// The picture URL is kept in the task field as well, for onPostExecute to load.
				picture=foto.optString("picture");
				Video.this.ft.picture=picture;
				Video.this.ft.source=foto.optString("source");
				Video.this.ft.cr_time=foto.optString("created_time");
				Video.this.ft.up_time=foto.optString("updated_time");
				JSONObject ob=foto.optJSONObject("from");
				if(ob!=null){
					Video.this.ft.fromId=ob.optString("id");
					Video.this.ft.fromName=ob.optString("name");
				}
				ob=foto.optJSONObject("tags");
				if(ob!=null){
					// The raw tags JSON is kept in Stags and logged before the data array is
					// walked.
					Video.this.ft.Stags=ob.toString();
					log.LogD(Video.this.ft.Stags);
					JSONArray JA=null;
					try {
						JA = ob.getJSONArray("data");
					} catch (JSONException e) {e.printStackTrace();}
					if(JA!=null){
						int n=JA.length();
						for(int i=0;i<n;i++){
							try {
								ob=JA.getJSONObject(i);
							} catch (JSONException e) {e.printStackTrace();}
							tags tg=new tags();
							tg.ID=ob.optString("id");
							tg.name=ob.optString("name");
							tg.x=ob.optString("x");
							tg.y=ob.optString("y");
							Video.this.ft.tags.add(tg);
							tagNames+=tg.name+",";
						}
						// Drops the trailing comma: tags "A" and "B" build "A,B," and end as
						// "A,B"; with no tags the string stays empty.
						if(tagNames.length()!=0)
							tagNames=tagNames.substring(0, tagNames.length()-1);
					}
				}
				// Hands ft itself, not a copy, to onProgressUpdate, which sets the header views on
				// the main thread.
				publishProgress(ft);
			}
			return null;
		}
		protected void onProgressUpdate(foto... ft) {
			super.onProgressUpdate(ft);
			if(Video.this.isrunning){
				foto fto=ft[0];
				vh.nameView.setText(fto.name);
				vh.descrView.setText(fto.description);
				vh.fromView.setText(fto.fromName);
				vh.crView.setText(Utili.renderDateStampLocale(fto.cr_time,null));
		
				if(!tagNames.equals("")){
					vh.tagsView.setText(tagNames);
					// WRAP_CONTENT shows the tag row. Height 0 in the else branch
					// hides it when there are no tags.
					vh.tagsTextView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
					vh.tagsView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
				}else{
					vh.tagsTextView.getLayoutParams().height=0;
					vh.tagsView.getLayoutParams().height=0;
				}	
			}
		}
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(Video.this.isrunning){
				// Loads the picture scaled to the screen width in pixels.
				Utili.setImageToView(new AQuery(Video.this),vh.imgView,picture, vh.imgView.getResources().getDisplayMetrics().widthPixels);
				Bundle bd1=new Bundle();
				commAd.first=true;
				// Comments are requested only after the video data is in, since the call passes
				// ft.fromId from that data.
				commAd.scaricaComm(Video.this.ft.ID, Video.this.ft.fromId,bd1,-1 );
				// Balances the PB.onStart in scaricaDati; skipped when the activity is already
				// finishing.
				PB.onComplete();	
			}
		}
	}
	public void inviaCommentoCallback(String url, String json, AjaxStatus status) {
		// Balances the incProgress made in onClick before the comment was sent.
		decProgress();
		if (json != null) {
			log.LogI(json);
			JSONObject jo = null;
			// The raw reply is the default error text; a parse failure replaces it with the
			// exception message.
			String msg=json;
			try {
				jo=Qapi.parseJson(json,this);//se va in eccezione è perchè QUALCOSA è andato storto nel commento a un post 
			} catch (JSONException e) {e.printStackTrace();msg=e.getMessage();} catch (FbError e) {e.printStackTrace();msg=e.getMessage();}
			// A comment counts as posted only when the parsed reply carries an "id".
			if (jo!=null && jo.has("id")) {
				vh.editcomm.setText("");
				Toast.makeText(this, getResources().getString(R.string.fb_send_comm_OK), Toast.LENGTH_SHORT).show();
				// Reloads the video data and likes, which also restarts the comment list, so the
				// new comment shows up.
				scaricaDati();
			}else {
				String s = String.format(getResources().getString(R.string.fb_send_comm_err),msg);
				Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
			}
		}else
			Qapi.mostraToastErrorePost(this,R.string.fb_send_comm_err,status);
		// Input is enabled again in every branch, whether sending worked or not.
		vh.editcomm.setEnabled(true);
		vh.btncomm.setEnabled(true);
	}
    private void incProgress() {
    	Progress++;
    	aBar.setProgressBarVisibility(View.VISIBLE);
    }
    private void decProgress() {
    	Progress--;
    	// Testing for less than or equal to zero hides the spinner even if the counter has gone
    	// below zero.
    	if(Progress<=0){
    		aBar.setProgressBarVisibility(View.INVISIBLE);
    	}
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

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// A single refresh item; tapping it reruns scaricaDati.
    	menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
    	return true;
    }

    @Override
  	public boolean onMenuItemClick(MenuItem item) {
    	scaricaDati();
  		// Returning false leaves the click unconsumed, so the system's default handling for the
  		// item still runs.
  		return false;
  	}
}
