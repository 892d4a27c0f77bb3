/*
 * Lists the notes belonging to an id passed in intent extras, with the owner's image and name
 * above the list. The download is done by noteadapter, and its network replies arrive through
 * noteCallback. Start and completion notifications from the adapter drive a progress counter shown
 * in the action bar. The action bar also holds a publish action that opens the message composer
 * for this id, and the menu refresh reloads the list.
 */
package com.daltelor.stream;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.noteadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Notes extends AdsActivity implements MenuItem.OnMenuItemClickListener{
	 
	private notesView nv;

	private ActionBar aBar;
	private noteadapter noAd;
	
	private int Progress = 0;
	
	private String ID, user;
	/**
	 * Read from extras (0 when the key is absent) and passed unchanged to the publish composer.
	 */
	private int type = 0;
	 
	/**
	 * Its initializers use findViewById, so it is built only after setContentView.
	 */
	private class notesView{
		
		private final ImageView imgView = (ImageView) findViewById(R.id.fb_notes_img);
		private final TextView userView = (TextView) findViewById(R.id.fb_notes_user);
		
	}
	 
	private class setProgress implements setProgressBar{
        
    	public void onStart() { incProgress();}
    	public void onComplete() { decProgress();}

	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.note);
		
		Bundle bd = getIntent().getExtras();
    	String pkg = getPackageName();
    	ID = bd.getString(pkg + "id");
    	user = bd.getString(pkg + "name");
    	type = bd.getInt(pkg + "type");
    	
		setupActionBar();
		
		nv = new notesView();
		
		// Clears any previous bitmap before the image load starts.
		nv.imgView.setImageBitmap(null);
		// The image view's layout width is passed as the size for the load.
		Utili.setImageToView(new AQuery(this), nv.imgView, ID, nv.imgView.getLayoutParams().width);
		
		nv.userView.setText(user);
		
		noAd = new noteadapter(this, new setProgress());
		MyListViewFix lv = (MyListViewFix) findViewById(R.id.fb_note_LV);
		lv.setAdapter(noAd.noteArrayAdapter);
		lv.setFastScrollEnabled(true);
		
		noAd.scaricaNote(ID);
		
	    loadAds();
		
	}
	
	public void noteCallback(String url, String json, AjaxStatus status){

		noAd.noteCallback(url, json, status);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupActionBar() {
    	
        aBar = (ActionBar) findViewById(R.id.actionBar_ref);
        aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
            public void performAction(View view) {
            	finish();
            }
        });
        
        aBar.setTitle(getString(R.string.fb_note));
        
       aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) {
           public void performAction(View view) {
           	// Opens the composer for this id and name, marked "nota" and carrying the type from
           	// the extras.
           	fbApi.mostraPubblicaMessaggio(Notes.this, ID, user, "nota", type);
           }
       });
    }

	/**
	 * incProgress and decProgress keep the bar visible until every load reported by the adapter
	 * has completed.
	 */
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
		// Setting first before scaricaNote reloads from the beginning.
		noAd.first = true;
		noAd.scaricaNote(ID);
		return false;
	}

}
