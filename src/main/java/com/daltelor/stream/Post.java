/*
 * Shows a single feed post above its list of comments. onCreate fills a holder from intent extras
 * whose keys start with the package name, draws it at once through riempiCampi, then starts a
 * background thread that fetches the post over HTTP, refills the holder and redraws it on the UI
 * thread. Comments are loaded and listed by a commadapter. Its start and complete events, and the
 * likes lookup, move a shared counter that hides the action bar progress bar once it reaches zero.
 * A successful comment send, or the refresh menu item, reruns onCreate with a null bundle, which
 * rebuilds views, adapter and holder from the same extras.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the avatar, author line, attachment area, send
 * button, likes text and like button, and its own menu item listener; onClick picks the action by
 * view id.
 */
public class Post extends AdsActivity implements View.OnClickListener,MenuItem.OnMenuItemClickListener {
	
	/**
	 * Number of loads started through incProgress and not yet ended through decProgress.
	 */
	private int Progress=0;
	/**
	 * Post layout inflated as the list header; onDestroy empties it.
	 */
	private View header;
	private ViewHolder vh;
	/**
	 * Post id exactly as received in the extras; vh.ID can later be replaced by object_id or by
	 * the fetched id, but comments are always sent to this one.
	 */
	private String ID;
	
	private Activity     act;
	private ActionBar    aBar;
	/**
	 * Dialog listing who liked the post, built when the likes lookup completes; it stays null
	 * until then, so the likes text click checks it.
	 */
	private AlertDialog  AlD;
	
	private commadapter commAd;
	
	/**
	 * Holds both the post's strings, first from the extras and then overwritten by the fetch, and
	 * the views that show them. TO collects the people the author-line chooser offers, author
	 * first.
	 */
	private class ViewHolder{
		public ArrayList<fbApi.Users> TO = new ArrayList<fbApi.Users>();
		public String From,To,FromID,Messaggio,Story,Picture,Link,Name;
		public String Caption,Description,Data,Like,Comm,Type,Source,Icon;
		public Boolean HaAllegato;
		public MyListViewFix     CommView;  
		public TextView FromView,MessageView,NameView,CaptionView,DescrView;
		public String ID,Object_id;
		public TextView DataView,LikeView,LikesView;
		public ImageButton btncomm,BtnIlike;
		public RelativeLayout AllegView;
		public ImageView AvatarView,PictView;
		public EditText editcomm;
			
	}	
	   
	@Override
	protected void onDestroy() {
		commAd.exit();
		((ViewGroup)header).removeAllViews();
		super.onDestroy();
	}	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Reloads call onCreate again, so each call inflates the layout anew and every view
        // reference below is looked up again.
        this.setContentView(R.layout.post);
        act=this;
    	
    	setupActionBar();
    				
		// Every key is the package name plus a suffix, e.g. package + "id". The extras must carry
		// all these string keys, because riempiCampi and the type check below call equals on them;
		// a missing boolean reads as false.
		Bundle bn = getIntent().getExtras(); 
				
		String pkg=this.getPackageName();
		
		vh=new ViewHolder();
		
		vh.ID=bn.getString(pkg+"id");
		ID=vh.ID;
		vh.From=bn.getString(pkg+"from");
		vh.To=bn.getString(pkg+"to");
		vh.FromID=bn.getString(pkg+"fromid");
		
		vh.Messaggio=bn.getString(pkg+"message");
		vh.HaAllegato=bn.getBoolean(pkg+"haallegato");
		vh.Picture=bn.getString(pkg+"picture");
		vh.Link=bn.getString(pkg+"link");
		vh.Object_id=bn.getString(pkg+"object_id");
		
		vh.Source=bn.getString(pkg+"source");
		vh.Name=bn.getString(pkg+"name");
		vh.Caption=bn.getString(pkg+"caption");
		vh.Description=bn.getString(pkg+"description");
		
		vh.Data=bn.getString(pkg+"data");
		vh.Like=bn.getString(pkg+"like");
		vh.Comm=bn.getString(pkg+"comm");
		vh.Type=bn.getString(pkg+"type");
		vh.Icon=bn.getString(pkg+"icon");
		vh.Story=bn.getString(pkg+"story");
		
		vh.editcomm=(EditText)findViewById(R.id.fb_post_edit);
		
		// The comment box is cleared only for a null bundle, which covers both the first start and
		// a reload through onCreate(null).
		if (savedInstanceState == null) {
		 vh.editcomm.setText("");
		}
		vh.btncomm=(ImageButton)findViewById(R.id.fb_post_btncomm);
		vh.btncomm.setOnClickListener(this);
		
        vh.CommView=(MyListViewFix)findViewById(R.id.fb_post_LV);
        
        LayoutInflater inflater=(LayoutInflater)getSystemService
              (Context.LAYOUT_INFLATER_SERVICE); 
  	    
        // Inflated without a parent and added as a list header, so the post body scrolls together
        // with the comments.
        header=inflater.inflate(R.layout.post_sing, null);
		vh.CommView.addHeaderView(header);
		
		vh.AvatarView=(ImageView)findViewById(R.id.fbAvatar);
	    vh.AvatarView.setOnClickListener(this);
	    
	    vh.PictView=(ImageView)findViewById(R.id.fbPicture);
	    vh.PictView.setVisibility(View.GONE);
	    vh.AllegView=(RelativeLayout)findViewById(R.id.relativeLayout3);
	    vh.AllegView.setOnClickListener(this);
	    
	    vh.FromView=(TextView)findViewById(R.id.fbFromTo);
	    vh.FromView.setOnClickListener(this);
	    
	    vh.MessageView=(TextView)findViewById(R.id.fbMess);
	    vh.NameView=(TextView)findViewById(R.id.fbName);
	    vh.CaptionView=(TextView)findViewById(R.id.fbCaption);
	    vh.DescrView=(TextView)findViewById(R.id.fbDescr);
	    vh.DataView=(TextView)findViewById(R.id.fbDate);
	    vh.LikeView=(TextView)findViewById(R.id.fb_tv_likes);
	    
	    vh.BtnIlike=(ImageButton)findViewById(R.id.fb_like_lay_btn);
	    // The tag is the flag passed to fbApi.like on press: true here and whenever the user is
	    // not among the likers, false when they are.
	    vh.BtnIlike.setTag(true);
	    vh.BtnIlike.setOnClickListener(this);
	    vh.LikesView=(TextView)findViewById(R.id.fb_like_lay_likes);
	   	
	    // A reload builds a new comment adapter, so the one it replaces is shut down first.
	    if (commAd != null) commAd.exit();
	    // new setProgress() routes the adapter's start and complete events into the shared
	    // progress counter.
	    commAd = new commadapter(this, new setProgress());
	    
	    vh.CommView.setAdapter(commAd.commArrayAdapter);
	    vh.CommView.setFastScrollEnabled(true);
	    
	    // shared links are looked up through their object id
	    if (vh.Type.equals("link") && !vh.Object_id.equals("")){
	    	vh.ID=vh.Object_id;
	    }
	    
	    Bundle bd=new Bundle();
		
	    // Starts the comment load for vh.ID, which may now be the object id, with an empty
	    // parameter bundle.
	    commAd.scaricaComm(vh.ID,vh.FromID,bd,-1);
	    
	    // The extras are drawn first so the post shows at once; the thread started next then
	    // fetches the post and redraws it.
	    riempiCampi();
	    
	    new Thread(new scaricaPost()).start();
	    
	    loadAds();
	    
}
	
	/**
	 * Passes a comment request's url, response and status straight to the adapter.
	 */
	public void commCallback(final String url,final String response,final AjaxStatus status) {
		commAd.commCallback(url, response, status);
	}

	private void setupActionBar(){
		aBar = (ActionBar)findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});
	}

	/**
	 * Copies the holder's strings into the views; it runs from onCreate and again on the UI thread
	 * after a fetch. An empty message, caption or description hides its view. The author line
	 * shows the story if there is one, otherwise From followed by To, which after a fetch is " >
	 * name" per recipient, e.g. "Ann" + " > Bob".
	 */
	private void riempiCampi(){
			
		if (vh.Story.equals("")){
			vh.FromView.setText(vh.From+vh.To);
		}else{
			vh.FromView.setText(vh.Story);
		}
		vh.MessageView.setText(vh.Messaggio);
		if (vh.Messaggio.equals("")){vh.MessageView.setVisibility(View.GONE);}else{vh.MessageView.setVisibility(View.VISIBLE);}
			
		vh.NameView.setText(vh.Name);
		vh.CaptionView.setText(vh.Caption);
		if (vh.Caption.equals("")){vh.CaptionView.setVisibility(View.GONE);}else{vh.CaptionView.setVisibility(View.VISIBLE);}
		vh.DescrView.setText(vh.Description);
	
		if (vh.Description.equals("")){vh.DescrView.setVisibility(View.GONE);}else{vh.DescrView.setVisibility(View.VISIBLE);}
			
		vh.DataView.setText(" "+Utili.renderTimeStampLocale(vh.Data));
			
		if (!vh.HaAllegato){vh.AllegView.setVisibility(View.GONE);}else{vh.AllegView.setVisibility(View.VISIBLE);}
			
		

		AQuery aq = new AQuery(this);
		
		if (!vh.FromID.equals("")){
			Utili.setImageToView(aq,vh.AvatarView,vh.FromID,vh.AvatarView.getLayoutParams().width);
		}
		
		// The picture URL takes precedence; with no picture the object id is passed instead, e.g.
		// Picture "" and Object_id "123" loads from "123".
		if (!"".equals(vh.Picture) || !"".equals(vh.Object_id)) {
			log.LogI("picture: "+vh.Picture);
			log.LogI("object: "+vh.Object_id);
			String temp=(!"".equals(vh.Picture))?vh.Picture:vh.Object_id;
			Utili.setImageToView(aq,vh.PictView,temp,vh.PictView.getLayoutParams().width);
		}
		
		Utili.setIconPost(aq,vh.DataView, vh.Icon);
		
		// The likes lookup runs only when the like summary is non-empty; this incProgress is
		// balanced by the decProgress in onFinish.
		if (!"".equals(vh.Like)){
			incProgress();
			new likes(vh.ID,new likes.likeListener() {
				public void onMalformedURLException(MalformedURLException e) {
				}
				public void onIOException(IOException e) {
				}
				public void onComplete(final likes.like lk) {
					
					 final AlertDialog.Builder builder = new AlertDialog.Builder(act);
				     builder.setCancelable(true);
				     builder.setTitle(String.format(act.getResources().getString(R.string.fb_post_likes),lk.count));
				     builder.setItems(lk.names, new DialogInterface.OnClickListener() {
				    	    public void onClick(DialogInterface dialog, int which) {
				    	     fbApi.mostraProfilo(act,lk.ids[which],lk.names[which]);
				    	    }
				    	});
				    
				    // The dialog is created and the like views are changed inside runOnUiThread.
				    runOnUiThread(new Runnable() {							
						public void run() {
							 AlD = builder.create();
							 AlD.setOwnerActivity(act);
						     
							// With no likes the text is cleared, the plain icon shown, the tag set
							// back to true and the text's click listener removed.
							if (lk.count==0){
								vh.LikesView.setText("");
								vh.BtnIlike.setImageResource(R.drawable.like);
								vh.BtnIlike.setTag(true);
								vh.LikesView.setOnClickListener(null);
							}else{
								if (lk.Ilike) {	
									vh.LikesView.setText(String.format(act.getResources().getString(R.string.fb_post_Ilikeand),lk.count-1));
									vh.BtnIlike.setImageResource(R.drawable.like_);
									vh.BtnIlike.setTag(false);
								}else{
									vh.LikesView.setText(String.format(act.getResources().getString(R.string.fb_post_likesand),lk.count));
									vh.BtnIlike.setImageResource(R.drawable.like);
									vh.BtnIlike.setTag(true);
								}
								vh.LikesView.setOnClickListener(Post.this);					
							}
						}
					});
				}
				public void onFinish() {
					runOnUiThread(new Runnable() {							
						public void run() {
							decProgress();
						}
					});
				}	
			});
		}
	}
		
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.fbAvatar:
			fbApi.mostraProfilo(this,vh.FromID,vh.From);
			break;
			
		// One case per clickable view id; every case works on the current holder vh.
		case R.id.fbFromTo:
			 // If only the author is listed, or the post has not been fetched, the profile opens
			 // directly without showing a chooser.
			 if (vh.TO.size()<=1){
				 fbApi.mostraProfilo(this,vh.FromID,vh.From);
				 break;
			 }
			 String[] items=new String[vh.TO.size()];
			 for (int i=0;i<items.length;i++){
				 items[i]=new String(vh.TO.get(i).Name);
			 }
			
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(this.getResources().getString(R.string.fb_post_showprof));
			 builder.setCancelable(true);
			 builder.setItems(items,new onToMenuClick());
			
			 AlertDialog PostAlD = builder.create();
			 PostAlD.setOwnerActivity(act);
			 PostAlD.show();
			 break;
		    	
		case R.id.relativeLayout3:
			
			// Links go through checkLink, which may open an in-app screen. Videos and swf prefer
			// Link over Source and open nothing when both are empty. Photos and checkins open the
			// photo viewer with the object id and the album read from the link. Any other type
			// opens its link with ACTION_VIEW if it has one.
			if (vh.Type.equals("link")){
					checkLink(vh.Link);				
			}else if (vh.Type.equals("video")||vh.Type.equals("swf")){
				String s="";
				if (!vh.Link.equals("")){
					s=vh.Link;
				}else{
					s=vh.Source;
				}
				if (!s.equals("")){
				 Intent intent = new Intent();
				 intent.setAction(android.content.Intent.ACTION_VIEW);
				 intent.setData(Uri.parse(s));
				 startActivity(intent);  
				}
			}else if(vh.Type.equals("photo")||vh.Type.equals("checkin")){
				Bundle bd = Utili.getFotoAndAlbumFromLink(vh.Link);
				String al = bd.getString("album");
				fbApi.mostraFoto(this,vh.Object_id,vh.Picture,al,vh.Name,"");
			}else if(!vh.Link.equals("")){
				 Intent intent = new Intent();
				 intent.setAction(android.content.Intent.ACTION_VIEW);
				 intent.setData(Uri.parse(vh.Link));
				 startActivity(intent);

			}
			break;
			
		case R.id.fb_post_btncomm:
			
			// Empty text sends nothing. The input, the button and the bar stay in their busy state
			// until inviaCommentoCallback, named here as a string, undoes it.
			String mess=vh.editcomm.getText().toString();
			if (!mess.equals("")){
				vh.editcomm.setEnabled(false);
				vh.btncomm.setEnabled(false);
				aBar.setProgressBarVisibility(View.VISIBLE);
				Qapi.inviaCommento(this,ID,mess,"inviaCommentoCallback");
			}
			
			break;
		case R.id.fb_like_lay_likes:
			// AlD exists only after the likes lookup has completed.
			if (AlD!=null){
			 AlD.show();
			}
			break;
		case R.id.fb_like_lay_btn:
			 fbApi.like(this, vh.ID,(Boolean)vh.BtnIlike.getTag());
			 break;
		}
		
	}
	
	private class onToMenuClick implements DialogInterface.OnClickListener{
		/**
		 * which indexes vh.TO directly, because the chooser items were built from TO in the same
		 * order.
		 */
		public void onClick(DialogInterface dialog, int which) {
				fbApi.mostraProfilo(Post.this,vh.TO.get(which).ID,vh.TO.get(which).Name);
				}
	}
	
	/**
	 * Routes a link by URL pattern, tested in this order: photo by fbid, photo by pid, album, old
	 * event page, events path; anything else opens with ACTION_VIEW.
	 */
	private void checkLink(String Link){
		Bundle bd;
		if (Link.contains("photo.php?fbid=")){
			bd = Utili.getFotoAndAlbumFromLink(Link);
			String st=bd.getString("foto");
			String al=bd.getString("album");
			fbApi.mostraFoto(this,st,"",al,"","");
			
		}else if (Link.contains("photo.php?pid=")){
			bd = Utili.getFotoAndAlbumFromLinkAlternate(Link);
			String st=bd.getString("foto");
			String ow=bd.getString("owner");
			// The pid form opens a photo only when an id was extracted; otherwise the click does
			// nothing.
			if ( st!=null && !st.equals("")){
				fbApi.mostraFoto(this,st,"","","",ow);
			}
		}else if (Link.contains("album.php?")){
			bd = Utili.getFotoAndAlbumFromLink(Link);
			String st=bd.getString("foto");
			fbApi.mostraAlbum(this,st,"","","","","","");
		}else if (Link.contains("event.php?")){
			// Everything after the first "?" is decoded as query parameters, and eid is read from
			// them.
			int n= Link.indexOf("?")+1;
			bd=Qapi.decodeUrl(Link.substring(n));
			fbApi.mostraEvento(this,Utili.getMyID(),bd.getString("eid"),null,null,null,null);
		}else if (Link.contains("www.facebook.com/events/")){
			// The 8 skips "/events/". E.g. ".../events/42/?ref=x" gives "42/?ref=x", the query cut
			// leaves "42/", and the slash cut leaves "42".
			String link=Link.substring(Link.indexOf("/events/")+8,Link.length());
			// a query string after the id is not part of it
			if (link.contains("?")){
				link=link.substring(0, link.indexOf("?"));
			}
			if (link.endsWith("/")){
				link=link.substring(0, link.length()-1);
			}
			fbApi.mostraEvento(this,Utili.getMyID(),link,null,null,null,null);
		}else{
			 Intent intent = new Intent();
			 intent.setAction(android.content.Intent.ACTION_VIEW);
			 intent.setData(Uri.parse(Link));
			 startActivity(intent);
		}
	}
	
	/**
	 * Handles the result of a comment send. A JSON body with an id is success: the box is cleared,
	 * a toast is shown and onCreate(null) reloads the post and comments. A parse or API error
	 * replaces json with the error message, which the error toast then shows; a null body is
	 * reported from the status. Every path ends by enabling the input and button again.
	 */
	public void inviaCommentoCallback(String url, String json,AjaxStatus status) {
		aBar.setProgressBarVisibility(View.INVISIBLE);
		if(json != null){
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
			if (jo !=null && jo.has("id")){
				vh.editcomm.setText("");
				Toast.makeText(this, getResources().getString(R.string.fb_send_comm_OK), Toast.LENGTH_SHORT).show();
				this.onCreate(null);
			}else{
				String text=String.format(getResources().getString(R.string.fb_send_comm_err),json);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}else{
			Qapi.mostraToastErrorePost(this,R.string.fb_send_comm_err,status);
		}
		vh.editcomm.setEnabled(true);
		vh.btncomm.setEnabled(true);
	}
	
	private void incProgress(){
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}
	
	/**
	 * Using <= 0 rather than == 0 hides the bar even if the count has dropped below zero.
	 */
	private void decProgress(){
		Progress--;
		if (Progress<=0){
		   aBar.setProgressBarVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Connects the comment adapter's progress events to the shared counter.
	 */
	private class setProgress implements setProgressBar{
		public void onStart() {
			incProgress();
		}
		public void onComplete() {
			decProgress();
		}
	}

    /**
     * Runs on a plain thread. It requests the post with the access token, Unix-time dates, JSON
     * format and the locale, parses the result into the holder, then redraws on the UI thread. A
     * failed request, an error body or a null parse leaves the post as drawn from the extras.
     */
    private class  scaricaPost implements Runnable{
    	public void run() {
    			// A reload replaces the holder, so each fetch fills the one it was started for.
    			final ViewHolder vh = Post.this.vh;
    			
    	    	Bundle bd = new Bundle();
    			bd.putString("access_token", Utili.getAccessToken(null));
    			bd.putString("date_format","U");
    			bd.putString("format","json");
    			bd.putString("locale", Utili.locale);
    	       
    			String resp = "";
    			try {
    				resp = Qapi.openUrl(Post.this, "https://graph.facebook.com/"+vh.ID, "GET", bd);
    			} catch (Qapi.QapiError e) {
    				e.printStackTrace();
    			}
    			// A response is used only if it is non-empty and has no "error": key; a QapiError
    			// leaves resp empty, so the thread ends here.
    			if(!resp.equals("") && !resp.contains("\"error\":")){
    				final JSONObject JO;
    				try{
    					JO=Qapi.parseJson(resp,Post.this);
    					if (JO==null) return;
    			 				
    					vh.ID=JO.optString("id");
    					log.LogI("Inizio parsing Post id: "+vh.ID);
    						
    					try{
    					 vh.From=JO.getJSONObject("from").getString("name");
    					}catch (JSONException e) {
    					  e.printStackTrace();
    					}
    					try{
    					 vh.FromID=JO.getJSONObject("from").getString("id");
    					}catch (JSONException e) {
    					  e.printStackTrace();
    					} 
    					
    					// The author goes in first, so the chooser opens only when recipients or
    					// story tags add more people.
    					vh.TO.add(new fbApi.Users(vh.FromID, vh.From));
    					
    					JSONObject to=JO.optJSONObject("to");
    					if (to!=null){
    						JSONArray da = to.optJSONArray("data");
    						int m=da.length();
    						// To is rebuilt from the recipients; an entry that is not an object
    						// throws the NullPointerException, which is logged, and the entry is
    						// skipped.
    						vh.To="";
    						for (int j=0;j<m;j++){
    							try{
    								JSONObject JS = da.optJSONObject(j);
    								vh.TO.add(new fbApi.Users(JS.optString("id"), JS.optString("name")));
    								vh.To+=" > "+JS.optString("name");
    							}catch (NullPointerException e) {
    								  log.LogE("errore nel parsing id: "+vh.ID);
    								  e.printStackTrace();
    							}
    						}
    					}
    					vh.Messaggio=JO.optString("message");
    					vh.Story=JO.optString("story");
    					
    					JSONObject jo=JO.optJSONObject("story_tags");
    					// Story tags are added only when the story begins with the author's name;
    					// tagged ids equal to the author are skipped, so the author is not listed
    					// twice.
    					if (jo!=null && vh.Story.startsWith(vh.From)){
    						 JSONArray ja = jo.names();
    	    				  try {
    	    							for (int j=0;j<ja.length();j++){
    	    								JSONArray ja2 = jo.optJSONArray(ja.getString(j));
    	    								for (int k=0;k<ja2.length();k++){
    	    									JSONObject jo2 = ja2.getJSONObject(k);
    	    									if (!jo2.optString("id").equals(vh.FromID)){
    	    										vh.TO.add(new fbApi.Users(jo2.optString("id"), jo2.optString("name")));
    	    									}
    	    								}
    	    							}
    	    						} catch (JSONException e1) {
    	    							e1.printStackTrace();
    	    						}
    					}
    					
    					vh.HaAllegato=false;
    					vh.Picture=JO.optString("picture");
    					vh.Link=JO.optString("link");
    					vh.Name=JO.optString("name");
    					vh.Caption=JO.optString("caption");
    					vh.Description=JO.optString("description");
    					vh.Source=JO.optString("source");
    					vh.Object_id=JO.optString("object_id");
    					
    					// Picture, link, name, caption and description are tested together by
    					// joining them: e.g. only a link "x" joins to "x", so the post counts as
    					// having an attachment.
    					if (!"".equals(vh.Picture+vh.Link+vh.Name+vh.Caption+vh.Description))vh.HaAllegato=true;
    						
    					JSONObject lik= JO.optJSONObject("likes");
    					int m;
    					// A count of 1 uses the singular string and a larger count the plural with
    					// the number; a count of 0 leaves Like as it came from the extras.
    					if (lik!=null){
    						m=lik.optInt("count");
    						if (m==1){
    							vh.Like=" "+getString(R.string.fb_persona);
    						}else if (m>1){
    						    vh.Like=" "+String.format(getString(R.string.fb_persone), m);
    						}
    					}else{
    						vh.Like="";
    					}
    						
    				   JSONObject com1 = JO.optJSONObject("comments");
    				   if (com1!=null){
    						// Only counts above one take the plural word, so 0 gives "0 " plus the
    						// singular.
    						m = com1.optInt("count");
    						if (m>1){
    				 		vh.Comm=m+" "+getString(R.string.fb_commenti);
    						}else{
    				 		vh.Comm=m+" "+getString(R.string.fb_commento);
    						}
    				   }else{
    						vh.Comm="";
    				   }
    					
    				   vh.Data=JO.optString("created_time");
    				   vh.Icon=JO.optString("icon");
    				   vh.Type=JO.optString("type");
    				   
    					// Redraws on the UI thread with the values just parsed.
    					runOnUiThread(new Runnable() {
    			      			 public void run() {
    												
    			      				riempiCampi(); 
    			      				}
    			      	});
    				
    				}catch (JSONException e) {
    			    	 e.printStackTrace();
    				} catch (FbError e) {
    			    	 e.printStackTrace();
    				}
    			 }
    	
    	}
    	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // One refresh item, handled by this activity's onMenuItemClick.
	    menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		// Refresh reruns onCreate with a null bundle: it re-reads the extras, exits the previous
		// adapter, rebuilds the views and starts a new fetch. Returning false marks the click as
		// not consumed.
		this.onCreate(null);
		return false;
	}
	    
}
