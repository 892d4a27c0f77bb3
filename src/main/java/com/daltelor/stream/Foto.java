/*
 * Shows one photo with its details, likes and comments, and lets the user step through the photo's
 * album. onCreate reads the photo id, thumbnail, album id and owner from the intent. With no owner
 * it loads the photo data and album list at once; otherwise scaricaId first looks up the object
 * and album ids on a worker thread. scaricaDati fetches the photo JSON, which setFoto turns into
 * the shared Photo fields and screen text, then it loads the full image and the comments.
 * DownAlbum fills two Bundles used by the prev/next buttons and the position label. The Progress
 * counter keeps the action bar spinner visible while loads are pending.
 */
package com.daltelor.stream;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.Utili.setAction;
import com.daltelor.stream.adapters.commadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.Qapi.QapiError;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.likes;
import com.daltelor.stream.utili.likes.like;
import com.daltelor.stream.utili.likes.likeListener;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own view clicks and the refresh menu item. Its fields are read and written by the UI
 * thread, plain worker threads and the setFoto task.
 */
public class Foto extends AdsActivity implements OnClickListener, OnMenuItemClickListener{
	private ActionBar aBar;
	private ViewHolder views;
	private Photo photo;
	/**
	 * ListaFotoPos maps a position string ("0", "1", …) to a photo id, and ListaFotoID maps a
	 * photo id to its zero-based position. Both are filled by DownAlbum on a worker thread.
	 */
	private Bundle ListaFotoPos, ListaFotoID;
	private commadapter commAd;
	private String AlbumID;
	/**
	 * Last parsed photo JSON: written in the scaricaDati callback and read by
	 * setFoto.doInBackground.
	 */
	private JSONObject obj_foto;
	private like lk;
	/**
	 * Likes dialog, rebuilt after each likes load and shown by tapping the likes text; null until
	 * the first load completes.
	 */
	private AlertDialog AlD;
	/**
	 * Number of pending loads; the spinner is hidden once it reaches zero or below.
	 */
	private int Progress = 0;
	/**
	 * Cleared in onDestroy so that setFoto results arriving later leave the views alone.
	 */
	private boolean isrunning = true;
	private View header;
	private setProgressBar PB;

	@Override
	protected void onDestroy()
	{
		// Set before the views are cleared, so a pending setFoto no longer writes to them.
		isrunning=false;
		resetStatus();
		commAd.exit();
		((ViewGroup)header).removeAllViews();
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foto);
		setupActionBar();
		MyListViewFix lv=(MyListViewFix) findViewById(R.id.fb_foto_LV);
		LayoutInflater lii= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The photo, its details and the like and comment controls form the list header, so they
		// scroll together with the comments.
		header= lii.inflate(R.layout.foto_sing, null);
		lv.addHeaderView(header);

		//recupero parametri intent
		Bundle bd=getIntent().getExtras();
		// Intent extras are keyed by the package name plus a suffix; the extras sent to FullImage
		// use the same prefix.
		String pkg=getPackageName();

		photo=new Photo();
		photo.ID=bd.getString(pkg+"id");
		photo.picture=bd.getString(pkg+"picture");
		AlbumID=bd.getString(pkg+"albumid");
		photo.fromId=bd.getString(pkg+"owner");
		// The adapter gets its own setProgress, so comment loads count in the same Progress
		// counter as the photo load.
		commAd=new commadapter(this, new setProgress());
		lv.setAdapter(commAd.commArrayAdapter);
		lv.setFastScrollEnabled(true);
		// Its field initializers call findViewById when it is constructed, so it must be created
		// after the content view and header are in place.
		views=new ViewHolder();
		// On restore, the saved id replaces the intent's id, so a photo reached with prev/next is
		// shown again.
		if(savedInstanceState==null)
			views.editcomm.setText("");
		else
			photo.ID=savedInstanceState.getString("fotoid");
		views.btncomm.setOnClickListener(this);
		views.fromView.setOnClickListener(this);
		views.imgView.setOnClickListener(this);

		// A true tag goes with the not-liked icon and is passed to fbApi.like on tap; the likes
		// result updates it.
		views.btnlike.setTag(true);
		views.btnlike.setOnClickListener(this);
		views.btnprev.setVisibility(View.GONE);
		views.btnnext.setVisibility(View.GONE);
		views.btnprev.setOnClickListener(this);
		views.btnnext.setOnClickListener(this);
		
		PB=new setProgress();

		ListaFotoPos=new Bundle();
		ListaFotoID=new Bundle();

		// Without an owner the intent ids are used directly; otherwise scaricaId resolves them
		// first, off the UI thread.
		if(photo.fromId==null || photo.fromId.equals("")){
			scaricaDati();
			scaricaAlbumFotos();
		}
		else{
			new Thread(new scaricaId()).start();

		}
		// The intent thumbnail is shown right away at screen width while the full data loads.
		if(photo.picture!=null){
			AQuery aq=new AQuery(this);
			Utili.setImageToView(aq,views.imgView, photo.picture,views.imgView.getResources().getDisplayMetrics().widthPixels);
		}
		loadAds();
	}

	public void commCallback(String url,String html, AjaxStatus status){
		commAd.commCallback(url, html, status);
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Refresh reloads the photo data, likes and comments; returning false does not consume the
		// event.
		scaricaDati();
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	private void setupActionBar() {
		aBar=(ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new setAction(R.drawable.ab_back) {

			@Override
			public void performAction(View view) {
				finish();
			}
		});
		aBar.addAction(new setAction(R.drawable.ab_share) {

			@Override
			public void performAction(View view) {

				// Sharing works only after setFoto has filled the link; the photo id is appended
				// to it as an s4a parameter.
				if(photo.link !=null && !photo.link.equals("")){
					String link=photo.link+"&s4a="+photo.ID;
					fbApi.mostraPubblicaMessaggio(Foto.this, "me", Utili.getMyName(),"post", link, "", "", "", "", photo.picture, Costanti.PROFILE_TYPE_USER);
				}

			}
		});
		final Context activity=this;
		aBar.addAction(new setAction(R.drawable.ab_save) {
			@Override
			public void performAction(View view) {
				if(savePhoto())
					Toast.makeText(activity, getString(R.string.fb_foto_save_OK), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(activity, getString(R.string.fb_foto_save_err), Toast.LENGTH_SHORT).show();
			}

		});
	}
	/**
	 * Copies the AQuery cache file for the full-size source into Pictures/Stream. Returns false
	 * when the image is not cached, external storage is not mounted, or the copy throws.
	 */
	private boolean savePhoto() {
		boolean res=false;
		AQuery aq=new AQuery(this);
		File tmp_f=aq.getCachedFile(photo.source);
		if(tmp_f==null) return false;
		// The file name is the last path segment of the URL without its query, e.g.
		// ".../abc_n.jpg?x=1" gives "abc_n.jpg".
		String nFile= photo.source.substring(photo.source.lastIndexOf("/")+1, photo.source.length());
		int p=nFile.indexOf("?");
		if(p!=-1)
			nFile=nFile.substring(0, p);
		if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{
			File save_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Stream");
			String fileName = save_dir+"/"+nFile;
			File file= new File(save_dir, nFile);
			// A failure here is only logged; the copy below is still attempted.
			try {
				save_dir.mkdirs();
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				log.LogE("Errore nella creazione del Photo file:"+file);
			}
			try {
				InputStream in = new FileInputStream(tmp_f);
				OutputStream out = new FileOutputStream(file);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len); 
				}
				in.close();
				out.close();
				res=true;

				FileIO.startMediaScannandLoadBitmap(this, fileName); 
			} catch (Exception e) { 
				log.LogE( e.getMessage());
			}
		}
		else
			res= false;
		return res;
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the id is saved; everything else is downloaded again after a restore.
		outState.putString("fotoid",photo.ID);
	}
	private void scaricaDati(){
		// Without an id nothing is requested and the progress counter is left unchanged.
		if(photo.ID==null || photo.ID.equals("")) return;
		// Each start is matched by one PB.onComplete, either in the callback below or in
		// setFoto.onPostExecute.
		PB.onStart();
		
		new AQuery(this).ajax("https://graph.facebook.com/"+photo.ID+"?access_token="+Utili.getAccessToken(null), String.class, new AjaxCallback<String>(){

			@Override
			public void callback(String url, String html,AjaxStatus status){
				// With a null or unparsable response, or a rejected task, the progress is ended
				// here. On success it is ended in setFoto.onPostExecute.
				if(html!=null){
					// Cleared before parsing so that a failed parse cannot leave the previous
					// photo's JSON for setFoto.
					obj_foto=null;
					try {
						obj_foto=Qapi.parseJson(html, Foto.this);
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (FbError e1) {
						e1.printStackTrace();
					}
					if(obj_foto!=null){
						try{
							// RejectedExecutionException is thrown when the thread pool refuses
							// the task; the progress is then ended here.
							new setFoto().executeOnThreadPool();
						}
						catch(RejectedExecutionException e){
							e.printStackTrace();
							PB.onComplete();
						}
					}else
						PB.onComplete();
				}
				else
					PB.onComplete();
			}

		});
		// Likes are loaded alongside the photo data without touching the progress counter.
		new likes(photo.ID, new likeListener(){

			@Override
			public void onComplete(final like likeInfo) {
				lk=likeInfo;
				final Builder builder = new AlertDialog.Builder(Foto.this);
				builder.setCancelable(true);
				builder.setTitle(String.format(getResources().getString(R.string.fb_post_likes),lk.count));
				builder.setItems(lk.names,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						fbApi.mostraProfilo(Foto.this, lk.ids[item], lk.names[item]);
					}
				});
				// The dialog and the like views are updated inside runOnUiThread; the builder is
				// prepared before it.
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						AlD=builder.create();
						AlD.setOwnerActivity(Foto.this);
						// With no likes the text is emptied. If the user likes the photo, the
						// others are counted: 5 likes show 4, and the tag turns false so the next
						// tap is an unlike.
						if(lk.count==0){
							views.likes.setText("");
							views.btnlike.setImageResource(R.drawable.like);
							views.btnlike.setTag(true);
							views.likes.setOnClickListener(null);
						}
						else{
							if(lk.Ilike){
								views.likes.setText(String.format(getResources().getString(R.string.fb_post_Ilikeand),lk.count-1));
								views.btnlike.setImageResource(R.drawable.like_);
								views.btnlike.setTag(false);
							}
							else{
								views.likes.setText(String.format(getResources().getString(R.string.fb_post_likesand),lk.count));
								views.btnlike.setImageResource(R.drawable.like);
								views.btnlike.setTag(true);
							}
							views.likes.setOnClickListener(Foto.this);
						}
					}

				});
			}

			// Likes errors are ignored; the likes line keeps its previous state.
			@Override
			public void onMalformedURLException(MalformedURLException e) {

			}

			@Override
			public void onIOException(IOException e) {

			}

			@Override
			public void onFinish() {

			}

		});

	}

	private void scaricaAlbumFotos(){

		// The album list loads only when an album id is known, on a thread named ThrScarAlbum.
		if(AlbumID!=null && !AlbumID.equals("")){
			
			Thread th=new Thread(new DownAlbum(),"ThrScarAlbum");
			th.start();
		}
	}
	private void setBtnVisibility() {

		int vis;
		// The buttons appear only when the album has at least two photos.
		if(ListaFotoID.isEmpty() || ListaFotoPos.isEmpty() || ListaFotoPos.size()<2)
			vis=View.INVISIBLE;
		else
			vis=View.VISIBLE;
		views.btnnext.setVisibility(vis);
		views.btnprev.setVisibility(vis);		
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		// Empty text is ignored. Input stays disabled until inviaCommentoCallback, which Qapi is
		// given by name, enables it again.
		case R.id.fb_post_btncomm:
			String comm=views.editcomm.getText().toString();
			if(!comm.equals("")){
				views.editcomm.setEnabled(false);
				views.btncomm.setEnabled(false);
				aBar.setProgressBarVisibility(View.VISIBLE);
				Qapi.inviaCommento(this, photo.ID, comm, "inviaCommentoCallback");
			}
			break;
		case R.id.fb_like_lay_likes:
			if(AlD!=null) AlD.show();
			break;
		case R.id.fb_like_lay_btn:
			// The button's tag decides between like and unlike.
			fbApi.like(this, photo.ID, (Boolean) v.getTag());
			break;
		case R.id.fb_foto_img:{
			if(photo.source!=null){
				String pkg=getPackageName();
				Bundle extras = new Bundle();
				// The full image URL is passed through the static Utili.FotoTag; the other details
				// go in package-prefixed extras.
				Utili.FotoTag=photo.source;
				extras.putString(pkg+"circleCrop", "ok");
				extras.putInt(pkg+"aspectX",1);
				extras.putInt(pkg+"aspectY",1);
				extras.putString(pkg+"id",photo.ID);
				extras.putString(pkg+"fromid", photo.fromId);
				extras.putInt(pkg+"tags_n", photo.tags.size());
				// Raw JSON of the tags object, with its count in tags_n.
				extras.putString(pkg+"tags", photo.Stags);
				extras.putBoolean(pkg+"noFaceDetection", true);
				Intent intent = new Intent(this, FullImage.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
		} break;
		case R.id.fb_foto_btnprev:{
			// Bundle.getInt gives 0 for an unknown id. Position 0 wraps to the last photo: with 5
			// photos, index 0 leads to index 4, and index 3 leads to index 2.
			int n=ListaFotoID.getInt(photo.ID);
			if(n==0)
				n=ListaFotoID.size();

			// Clears the old image, tags and comments before the next photo loads.
			resetStatus();

			photo.ID=ListaFotoPos.getString(String.valueOf(n-1));
			scaricaDati();
		}
		break;
		case R.id.fb_foto_btnnext:{
			// The last photo wraps to the first: with 5 photos, index 4 sets m to -1 and the next
			// index is 0.
			int m=ListaFotoID.getInt(photo.ID);
			if(m==ListaFotoID.size()-1)
				m=-1;
			resetStatus();
			photo.ID=ListaFotoPos.getString(String.valueOf(m+1));
			scaricaDati();
		}
		break;
		case R.id.fb_foto_from:
			fbApi.mostraProfilo(this, photo.fromId, photo.fromName);
			break;
		}
	}

	/**
	 * Clears the image and its background drawable callback, restores the image sizes, hides
	 * prev/next, and empties the tags and the comment list. Runs before each photo switch and in
	 * onDestroy.
	 */
	private void resetStatus(){
		if(views.imgView.getBackground()!=null)
			views.imgView.getBackground().setCallback(null);
		views.imgView.setImageBitmap(null);

		views.imgView.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
		views.imgView.getLayoutParams().width=LayoutParams.FILL_PARENT;

		views.btnnext.setVisibility(View.INVISIBLE);
		views.btnprev.setVisibility(View.INVISIBLE);
		photo.tags.clear();
		photo.Stags=null;
		views.tagsView.setText("");
		commAd.commArrayAdapter.clear();
	}

	/**
	 * A parsed response with an "id" means the comment was posted: the input is cleared and the
	 * data reloaded. A parse error replaces html with the exception message for the error toast; a
	 * null response shows a connection error with its status.
	 */
	public void inviaCommentoCallback(String url, String html, AjaxStatus status) { 
		aBar.setProgressBarVisibility(View.INVISIBLE); 
		if(html!=null){
			log.LogI(html);
			JSONObject jo=null ;
			try {
				jo=Qapi.parseJson(html, this);
			} catch (JSONException e) {
				e.printStackTrace();
				html=e.getMessage();
			} catch (FbError e) {
				e.printStackTrace();
				html=e.getMessage();
			}
			if(jo!=null && jo.has("id")){
				//MESSAGGIO COMMENTO INVIATO
				views.editcomm.setText("");
				Toast.makeText(this, getResources().getString(R.string.fb_send_comm_OK), Toast.LENGTH_SHORT).show(); 
				scaricaDati();
			}
			else{
				String text=String.format(getResources().getString(R.string.fb_send_comm_err),html);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); 
			}
		}
		//MESSAGGIO ERRORE DI COMUNICAZIONE
		else{
			Qapi.mostraToastErrorePost(this, R.string.fb_send_comm_err, status); 
		}
		// Input is enabled again on every path.
		views.editcomm.setEnabled(true);
		views.btncomm.setEnabled(true);
	}
	/**
	 * Mutable state of the shown photo, filled from the intent and by setFoto, and reused when
	 * moving with prev/next.
	 */
	private class Photo{
		private String ID, cr_time, up_time, name, fromId, fromName, link, picture, source,Stags;
		private Boolean Ilike=false;
		/**
		 * One-based position shown in the position label.
		 */
		private int position=0;
		private ArrayList<Tag> tags=new ArrayList<Tag>();


	}
	private class Tag{
		/**
		 * Tag coordinates are kept as the strings received.
		 */
		private String ID, name, x, y;
	}

	//riferimenti alle view della schermata
	private class ViewHolder{
		private final ImageView imgView=(ImageView) findViewById(R.id.fb_foto_img);
		private final TextView nameView=(TextView) findViewById(R.id.fb_foto_name);
		private final TextView crView=(TextView) findViewById(R.id.fb_foto_crtime);
		private final TextView fromView=(TextView) findViewById(R.id.fb_foto_from);
		private final TextView posView=(TextView) findViewById(R.id.fb_foto_pos_text);
		private final TextView tagsView=(TextView) findViewById(R.id.fb_foto_tags);
		private final TextView tagsTextView=(TextView) findViewById(R.id.fb_foto_textView3);
		private final Button btnprev=(Button) findViewById(R.id.fb_foto_btnprev);
		private final Button btnnext=(Button) findViewById(R.id.fb_foto_btnnext);
		private final TextView likes=(TextView) findViewById(R.id.fb_like_lay_likes);
		private final ImageButton btnlike=(ImageButton) findViewById(R.id.fb_like_lay_btn);
		private final EditText editcomm=(EditText) findViewById(R.id.fb_post_edit);
		private final ImageButton btncomm=(ImageButton) findViewById(R.id.fb_post_btncomm);
	}

	/**
	 * Parses obj_foto into photo in the background, publishes it so the text views are set on the
	 * UI thread, then loads the image and comments and ends the progress.
	 */
	private class setFoto extends ParallelAsyncTask<Void, Photo, Void>{
		//appena scaricato aggiorna i dati visibili a schermo	
		private String tagNames="",id="",source="";

		@Override
		protected Void doInBackground(Void... params) {
			// Read once into a local, since a new callback may replace obj_foto.
			JSONObject foto=obj_foto;
			if(foto!=null){

				id=foto.optString("id");
				photo.name=foto.optString("name");
				if(photo.name.equals(""))
					photo.name=getResources().getString(R.string.fb_foto_noname);
				photo.link=foto.optString("link");
				photo.picture=foto.optString("picture");

				source=foto.optString("source");
				photo.source=source;
				photo.cr_time=foto.optString("created_time");
				photo.up_time=foto.optString("updated_time");
				// The JSON position is used until the album is loaded; after that it is the album
				// index plus one, or 1 for an id not in the album.
				if(ListaFotoID.isEmpty()){
					photo.position=foto.optInt("position");
				}
				else{
					photo.position=ListaFotoID.getInt(id)+1;
				}
				JSONObject ob = foto.optJSONObject("from");
				if(ob!=null){
					photo.fromId=ob.optString("id");
					photo.fromName=ob.optString("name");
				}
				ob = foto.optJSONObject("tags");
				// a reload lists the tags anew
				photo.tags.clear();

				if(ob!=null){
					photo.Stags=ob.toString();
					JSONArray JA = null;
					try {
						JA = ob.getJSONArray("data");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Tag tag;
					int n = JA.length();
					for (int i = 0; i < n; i++) {
						try {
							ob = JA.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						tag=new Tag();
						tag.ID=ob.optString("id");
						tag.name=ob.optString("name");
						tag.x=ob.optString("x");
						tag.y=ob.optString("y");
						photo.tags.add(tag);
						tagNames+=tag.name+",";
					}
					// Drops the trailing comma: "Ann,Bob," becomes "Ann,Bob".
					if(tagNames.length()!=0)
						tagNames=tagNames.substring(0, tagNames.length()-1);
				}
				publishProgress(photo);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Photo... values) {
			Photo meValues=values[0];
			if(isrunning){
				views.nameView.setText(meValues.name);
				views.fromView.setText(meValues.fromName);
				views.crView.setText(Utili.renderDateStampLocale(meValues.cr_time, null));
				if(ListaFotoID!=null){
					// The total is the album size, 0 until DownAlbum finishes and rewrites this
					// label.
					views.posView.setText((String.format("%d/%d",meValues.position,ListaFotoID.size())));
				}
				if(!tagNames.equals("")){
					views.tagsView.setText(tagNames);
					views.tagsTextView.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
					views.tagsView.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
				}
				else{
					// A height of 0 hides the tag rows without removing them from the layout.
					views.tagsTextView.getLayoutParams().height=0;
					views.tagsView.getLayoutParams().height=0;
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if(isrunning){
				AQuery aq=new AQuery(Foto.this); 
				// Loads the full source at screen width, also passing the cached thumbnail from
				// photo.picture.
				Utili.setImageToView(aq,views.imgView, source,views.imgView.getResources().getDisplayMetrics().widthPixels, aq.getCachedImage(photo.picture), Float.MAX_VALUE);
				setBtnVisibility();
				Bundle bd1=new Bundle();
				commAd.first=true;
				// Comments are requested only after the details, since they need photo.ID and the
				// owner id from the response.
				commAd.scaricaComm(photo.ID, photo.fromId, bd1, -1);
				PB.onComplete();
			}
		}
	}

	/**
	 * Runs an FQL query on a plain thread to get the object id and album object id for photo.ID.
	 */
	private class scaricaId implements Runnable{

		@Override
		public void run() {
			Bundle bd=new Bundle();
			bd.putString("access_token", Utili.getAccessToken(null));
			String query = "SELECT pid,aid,object_id,album_object_id FROM photo " +
					"WHERE object_id='"+photo.ID+"'";
			bd.putString("q", query);
			String result = null;
			try {
				result = Qapi.openUrl(Foto.this, "https://graph.facebook.com/fql", "GET", bd);
			} catch (QapiError e1) {
				e1.printStackTrace();
			}
			if(result!=null){
				JSONObject jo=null;
				try {
					// Only the first row is read; on a parse error the ids keep their previous
					// values.
					jo=Qapi.parseJson(result, Foto.this).getJSONArray("data").getJSONObject(0);
					photo.ID = jo.getString("object_id");
					AlbumID = jo.getString("album_object_id");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FbError e) {
					e.printStackTrace();
				}
				// The downloads are started back on the UI thread. If the request returned
				// nothing, neither download runs.
				runOnUiThread(new Runnable() {
					public void run() {
						
						if (photo.ID != null)
							scaricaDati();
						if (AlbumID != null)
							scaricaAlbumFotos();

					} 
				});
			}

		}
	}

	/**
	 * Maps the setProgressBar callbacks onto the shared Progress counter.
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
	/**
	 * Requests only the ids of up to 10000 photos of the album; their order in the response gives
	 * each photo its position.
	 */
	private class DownAlbum implements Runnable{

		@Override
		public void run() {
			Bundle bd=new Bundle();
			bd.putString("fields", "id");
			bd.putString("limit", "10000");
			bd.putString("access_token", Utili.getAccessToken(null));
			String url="https://graph.facebook.com/"+AlbumID+"/photos";
			String resp=null;
			try {
				resp=Qapi.openUrl(Foto.this, url ,"GET", bd);
			} catch (QapiError e2) {
				e2.printStackTrace();
			}
			JSONObject ob=null;
			if(resp!=null){
				try {
					ob=Qapi.parseJson(resp, Foto.this);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (FbError e1) {
					e1.printStackTrace();
				}
				if(ob!=null){
					JSONArray fotos=null;
					try {
						fotos=ob.getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int n=0;
					if(fotos!=null) n=fotos.length();
					JSONObject JO;
					for (int i = 0; i < n; i++) {
						try {
							JO=fotos.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
							// A bad entry stops the loop and skips the label and button update.
							return;
						}
						ListaFotoPos.putString(String.valueOf(i), JO.optString("id"));
						ListaFotoID.putInt(JO.optString("id"), i);
					}
					runOnUiThread(new Runnable() {
						public void run(){
							// Shows the one-based position: index 2 of 10 photos gives "3/10".
							views.posView.setText((String.format("%d/%d",ListaFotoID.getInt(photo.ID)+1,ListaFotoID.size())));
							setBtnVisibility();
						}

					});
				}
			}
		}
	}

	private void incProgress(){
		Progress+=1;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	private void decProgress(){
		Progress-=1;
		// The spinner hides at zero or below, so an extra completion does not keep it visible.
		if(Progress<=0 ){
			aBar.setProgressBarVisibility(View.INVISIBLE);
		}
	}
}
