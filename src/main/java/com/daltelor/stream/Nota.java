/*
 * Shows one note with its comments and likes. onCreate fills the header from intent extras right
 * away, then the scaricaNota background task fetches the note and overwrites those views.
 * scaricaDati starts the comment download through commadapter and a likes query; that query's
 * result sets the like button and builds the list of likers. Posting a comment disables the input
 * and calls Qapi.inviaCommento, which answers through inviaCommentoCallback; on success the input
 * is cleared and scaricaDati runs again. A shared counter decides when the action-bar progress
 * indicator hides.
 */
package com.daltelor.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.commadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.FbError;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Nota extends AdsActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener{
	
	private NoteView nv;
	/**
	 * Likers dialog, built on the UI thread once the likes query completes; until then it is null
	 * and tapping the likes text does nothing.
	 */
	private AlertDialog AlD;
	private String ID;
	
	private commadapter commAd;
	
	private ActionBar aBar;
	
	private int Progress = 0;
	
	private String FromID;
	
	/**
	 * Cleared in onDestroy so scaricaNota's onPostExecute stops writing to views of a destroyed
	 * activity.
	 */
	private boolean isrunning = true;
	private View header;
	
	/**
	 * Latest likes result; the dialog's item clicks read its ids and names by index.
	 */
	private likes.like lk;
	
	/**
	 * Holder for the note's views; onCreate assigns every field after setContentView.
	 */
	private class NoteView{
		
		private EditText editcomm;
		private ImageButton btncomm;
		private ImageButton btnlike;
		private TextView subjView;
		private TextView fromView;
		private TextView dateView;
		private TextView messView;
		private TextView likes;
		private MyListViewFix LVcomView;
		
	}
	
	private class setProgress implements setProgressBar{
		
		public void onStart() { incProgress();}
		public void onComplete() { decProgress();}

	};
	
	@Override
	protected void onDestroy() {
		// The flag is cleared first so a background result arriving during teardown is ignored.
		isrunning = false;
		commAd.exit();
		((ViewGroup) header).removeAllViews();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nota);
		
		setupActionBar();
		
		header = ((LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nota_sing,null);
		
		nv = new NoteView();
		
		nv.editcomm = (EditText) findViewById(R.id.fb_post_edit);
		// Cleared only on a fresh start, not when recreated from saved state.
		if(savedInstanceState == null) nv.editcomm.setText("");
		
    	nv.btncomm = (ImageButton) findViewById(R.id.fb_post_btncomm);
    	nv.btncomm.setOnClickListener(this);
    	
    	nv.LVcomView = (MyListViewFix) findViewById(R.id.fb_nota_LV);
    	nv.LVcomView.addHeaderView(header);
    	
    	nv.subjView = (TextView)findViewById(R.id.fb_nota_subj);
    	nv.fromView = (TextView)findViewById(R.id.fb_nota_from);
    	nv.dateView = (TextView)findViewById(R.id.fb_nota_date);
    	nv.messView = (TextView)findViewById(R.id.fb_nota_mess);
    	
    	nv.likes = (TextView)findViewById(R.id.fb_like_lay_likes);
    	
    	nv.btnlike = (ImageButton) findViewById(R.id.fb_like_lay_btn);
    	// The tag is the Boolean handed to fbApi.like: true while the user has not liked the note,
    	// false after the likes query reports Ilike.
    	nv.btnlike.setTag(true);
    	nv.btnlike.setOnClickListener(this);
    	
    	String pkg = getPackageName();
    	
    	Bundle bn = getIntent().getExtras();

    	ID = bn.getString(pkg + "id");
    	nv.subjView.setText(bn.getString(pkg + "subject"));
    	nv.fromView.setText(bn.getString(pkg + "fromname"));
    	// The tag holds the author id, which the profile click reads back.
    	nv.fromView.setTag(bn.getString(pkg + "fromid"));
    	FromID = bn.getString(pkg + "fromid");
    	nv.dateView.setText(Utili.renderTimeStampLocale(bn.getString(pkg + "cr_time")));
    	nv.fromView.setOnClickListener(this);
    	
    	// Started before commAd exists; its results touch only the nv views.
    	new scaricaNota().executeOnThreadPool();
    	
    	commAd = new commadapter(this, new setProgress());
    	nv.LVcomView.setAdapter(commAd.commArrayAdapter);
    	nv.LVcomView.setFastScrollEnabled(true);
		
		// Must follow the commadapter creation because it calls commAd at once.
		scaricaDati();
		
	    loadAds();
		
	}
	
	public void commCallback(String url, String json, AjaxStatus status){

		commAd.commCallback(url, json, status);
		
	}
	
	private void setupActionBar() {
    	
        aBar = (ActionBar) findViewById(R.id.actionBar_ref);
        aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
            public void performAction(View view) {
            	finish();
            }
        });
    }
    
	private void scaricaDati(){
		 
		Bundle bd = new Bundle();
		// first is set before each comment download, including the one after a posted comment; the
		// extra bundle starts empty.
		commAd.first = true;
		commAd.scaricaComm(ID, FromID, bd, -1);
		 
		// This increment covers the likes query and is balanced by the decProgress posted from
		// onFinish.
		incProgress();
		new likes(ID, new likes.likeListener() {
						
			public void onMalformedURLException(MalformedURLException e) {}
			public void onIOException(IOException e) {}
			// Posted to the UI thread because the action bar is a view and the listener uses
			// runOnUiThread for all UI work.
			public void onFinish() { runOnUiThread(new Runnable() {
					    										public void run() { decProgress();}});}
			
			public void onComplete(final likes.like l) {
				lk = l;
				final AlertDialog.Builder builder = new AlertDialog.Builder(Nota.this);
				builder.setCancelable(true);
				// Dialog title is the fb_post_likes format filled with the total count.
				builder.setTitle(String.format(
						getResources().getString(R.string.fb_post_likes),
						lk.count));
			    builder.setItems(lk.names, new DialogInterface.OnClickListener() {
					
			    	public void onClick(DialogInterface dialog,int which) {

			    		// which indexes the parallel names and ids arrays of the stored result.
			    		fbApi.mostraProfilo(Nota.this, lk.ids[which], lk.names[which]);
			    	}
			    
			    });
			    
			    runOnUiThread(new Runnable() {
					    										public void run() {
						    										AlD = builder.create();
						    										AlD.setOwnerActivity(Nota.this);
		    	
						    										// With zero likes the text is blanked and any earlier
						    										// click listener is removed.
						    										if(lk.count == 0) {
						    											nv.likes.setText("");
						    											nv.btnlike.setImageResource(R.drawable.like);
						    											nv.btnlike.setTag(true);
						    											nv.likes.setOnClickListener(null);
						    										}	else {
						    											if(lk.Ilike){
						    												nv.likes.setText(String.format(
						    									    				getResources().getString(R.string.fb_post_Ilikeand),
						    									    				lk.count-1));
						    												nv.btnlike.setImageResource(R.drawable.like_);
						    												nv.btnlike.setTag(false);
						    											} else	{
						    												nv.likes.setText(String.format(
						    									    				getResources().getString(R.string.fb_post_likesand),
						    									    				lk.count));
						    												nv.btnlike.setImageResource(R.drawable.like);
						    												nv.btnlike.setTag(true);
						    											}
						    											// The click listener that opens the dialog is
						    											// attached only when there is at least one like.
						    											nv.likes.setOnClickListener(Nota.this);

						    	}}});
			   			   
			}
		});
		
	}
	
	
	/**
	 * Fetches the note's id, author, subject, message and creation time. It returns an empty
	 * Bundle when nothing could be parsed.
	 */
	private class scaricaNota extends ParallelAsyncTask<Void, Void, Bundle> {

		protected Bundle doInBackground(Void... d) {
		 
			// One Bundle first carries the request parameters, then is cleared and reused for the
			// results.
			Bundle bu = new Bundle();
			
			bu.putString("access_token", Utili.getAccessToken(null));
		    bu.putString("fields", "id,from,subject,message,created_time");
		    // created_time is requested with date_format "U" and later passed to
		    // renderTimeStampLocale.
		    bu.putString("date_format","U");
		    
		    // If openUrl throws, str stays empty and is still handed to parseJson.
		    String str = "";
		    try {
				str = Qapi.openUrl(Nota.this, "https://graph.facebook.com/" + ID, "GET", bu);
			} catch (Qapi.QapiError e) {
				e.printStackTrace();
			}
		    JSONObject ob = null;
			try {
				ob = Qapi.parseJson(str, Nota.this);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (FbError e1) {
				e1.printStackTrace();
			}
		    
		    // Clearing here means a failed fetch returns an empty Bundle, which onPostExecute
		    // checks with size().
		    bu.clear();
		    
		    if(ob != null) {

			    bu.putString("id", ob.optString("id"));
			    bu.putString("subject", ob.optString("subject"));
			    bu.putString("message", ob.optString("message"));
			    bu.putString("cr_time", ob.optString("created_time"));
		    
			    JSONObject js = ob.optJSONObject("from");
			    // The "from" object is optional; without it no author keys are put.
			    if(js != null) {
			    	bu.putString("fromid", js.optString("id"));
			    	bu.putString("fromname", js.optString("name"));
			    	}
		    	}
		    
		    return bu;
		    }
	 
		protected void onPostExecute (Bundle res) {
			super.onPostExecute(res);
		    
		    // Views are updated only for a non-empty result while the activity is still alive.
		    if( res.size() != 0 && isrunning) {
		    	nv.fromView.setText(res.getString("fromname"));
		    	nv.fromView.setTag(res.getString("fromid"));
		    	nv.subjView.setText(res.getString("subject"));
		    	// The message is rendered as HTML, not plain text.
		    	nv.messView.setText(Html.fromHtml(res.getString("message")));
		    	nv.dateView.setText(Utili.renderTimeStampLocale(res.getString("cr_time")));
		    }
		 }
	}

	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fb_post_btncomm:
	    	String mess = nv.editcomm.getText().toString();
			// An empty comment is ignored and nothing is sent.
			if(!mess.equals("")){
				
		        // Input stays disabled until inviaCommentoCallback re-enables it at its end.
		        nv.editcomm.setEnabled(false);
		        nv.btncomm.setEnabled(false);
		        
				aBar.setProgressBarVisibility(View.VISIBLE);
				// The callback is named by string, so this text and the method name below must
				// change together.
				Qapi.inviaCommento(this, ID, mess, "inviaCommentoCallback");
				}
	    	break;
		case R.id.fb_like_lay_likes:
			if(AlD != null) AlD.show();
			break;
		case R.id.fb_like_lay_btn:
			// The like target is author id, underscore, note id: author "12" and note "34" give
			// "12_34".
			fbApi.like(this, FromID + "_" + ID, (Boolean) v.getTag());
			break;
		case R.id.fb_nota_from:
			fbApi.mostraProfilo(this, (String) nv.fromView.getTag(), nv.fromView.getText().toString());
			break;
		}
	}
	
	/**
	 * Handles the comment-post reply. It hides the progress bar directly, without changing the
	 * Progress counter.
	 */
	public void inviaCommentoCallback(String url, String json, AjaxStatus status){

		aBar.setProgressBarVisibility(View.INVISIBLE);
		JSONObject jo = null;
		
		if(json != null){
			
			log.LogI(json);
			
			try {
				jo = Qapi.parseJson(json, this);
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure json is replaced by the error message, so the toast shows the
				// error.
				json = e.getMessage();
			} catch (FbError e) {
				e.printStackTrace();
				json = e.getMessage();
			}
			
			// The post counts as successful only when the parsed reply has an "id".
			if(jo != null && jo.has("id")){
				
				nv.editcomm.setText("");
				Toast.makeText(this, 
						getResources().getString(R.string.fb_send_comm_OK), 
						Toast.LENGTH_SHORT).show();
				
				// Reloads comments and likes so the new comment appears.
				scaricaDati();
			
			} else{

				String text = String.format(
						getResources().getString(R.string.fb_send_comm_err),
						json);
				Toast.makeText(this, text,
							   Toast.LENGTH_SHORT).show();
		        }
			} else Qapi.mostraToastErrorePost(this, R.string.fb_send_comm_err, status);
		
    	// Reached on every path, so the input always becomes usable again.
    	nv.editcomm.setEnabled(true);
    	nv.btncomm.setEnabled(true);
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
		// Refresh reloads comments and likes only; the note text is not fetched again.
		scaricaDati();
		return false;
	}

}
