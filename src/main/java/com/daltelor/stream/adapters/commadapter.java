/*
 * Loads a post's comments through Qapi, turns the JSON into row objects on a worker thread and
 * shows them in a list with avatars, photos and like counts. scaricaComm starts the request and
 * the progress bar. commCallback stops the bar, parses the reply and hands the "comments" object
 * to a setComm thread, which calls getCommenti and then fills commArrayAdapter on the UI thread.
 * CommAdapter binds the rows and turns taps and long presses into profile, photo, like, copy,
 * delete and likes-list actions.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction3D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class commadapter implements OnClickListener {
	public ArrayAdapter<Commenti> commArrayAdapter;
	private Activity act;
	private setProgressBar PB;
	private int Limit;
	/**
	 * Copied into every comment built by getCommenti, so scaricaComm sets it before the reply
	 * arrives.
	 */
	private String ObjID;
	/**
	 * The first successful reply clears any old rows and later replies append. Being public, it
	 * can be set back to true so that the next reply replaces the list.
	 */
	public Boolean first=true;
	
	public commadapter(Activity act,setProgressBar PB) {
		this.act=act;
		this.PB=PB;
		commArrayAdapter=new CommAdapter(act, R.layout.commento, new ArrayList<Commenti>(),this);
	}

	/**
	 * A Limit of -1 means no limit and becomes 10000. The progress bar started here is stopped in
	 * commCallback whatever the outcome. commCallback is named here only by a string, so renaming
	 * it means changing this literal too.
	 */
	public void scaricaComm(String Id,String ObjID,Bundle bu,int Limit){
		log.LogI("Start request "+Id+"/comments");
		this.ObjID=ObjID;
		PB.onStart();
		this.Limit=Limit;
		if(this.Limit==-1) this.Limit=10000;
		Qapi.getComments(act, Id, this.Limit, bu, "commCallback");
	}
	
	/**
	 * A null response only shows a toast. If parsing fails or there is no "comments" object, the
	 * method returns after stopping the bar, so the list and first stay as they were.
	 */
	public void commCallback(String url,String response,AjaxStatus status){
		PB.onComplete();
		if(response != null){
			log.LogD("Durata commenti: "+String.valueOf(status.getDuration()));
			JSONObject obj_comm;
			try {
				obj_comm = Qapi.parseJson(response,act).getJSONObject("comments");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			} catch (FbError e1) {
				e1.printStackTrace();
				return;
			}
			if(first) commArrayAdapter.clear();
			first=false;
			new Thread(new setComm(obj_comm)).start();
		}else{
			Qapi.mostraToastErrorePost(act,status);
		}
	}

	public void exit(){
		commArrayAdapter.clear();
	}
	
	
	/**
	 * The array from getCommenti has one extra last element for paging, so n is the number of real
	 * comments. For 3 comments the array has 4 entries, n is 3, and indices 0 to 2 are added. A
	 * JSONException while parsing drops the whole batch.
	 */
	private class setComm implements Runnable {
		private JSONObject obj_comm=null;
		private Commenti[] ListaComm=null;
		private int n=-1;

		public setComm(JSONObject obj_comm) {
			this.obj_comm=obj_comm;
		}
		@Override
		public void run() {
			try {
				ListaComm=getCommenti(obj_comm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			obj_comm=null;
			if(ListaComm!=null)
				n=ListaComm.length-1;
			// ArrayAdapter must be changed on the UI thread, hence runOnUiThread. With zero
			// comments nothing is posted.
			if(n>0) act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for(int i=0;i<n;i++)
						commArrayAdapter.add(ListaComm[i]);

					if (n!=-1 && ListaComm[n].isNext && ListaComm[n].NextStr!=null){
					}
				}
			});
		}
	}
	
	/**
	 * Holds one comment row. isNext and NextStr are set only on the trailing paging element.
	 */
	private class Commenti{
		private String id;
		private String message;
		private String date;
		private String pictURL;
		private String pictID;
		private String fromPicture;
		private String fromId;
		private String fromName;
		private String ObjID;
		/**
		 * Kept as text. Both the row and the menus treat "" and "0" as no likes.
		 */
		private String like_count;
		private JSONObject likesObj;
		private Boolean Ilike=false; 
		private boolean can_remove;
		private Boolean isNext=false; private Bundle NextStr;

	}
	
	/**
	 * Builds n+1 elements: the n comments from "data" followed by one paging element. If "data" is
	 * missing, n is 0 and the array holds only the paging element. getJSONObject and getString
	 * throw on a missing "from", "name" or "id", or a missing photo "target" or "media", so one
	 * malformed comment aborts the whole parse.
	 */
	private Commenti[] getCommenti(JSONObject JObj_comm) throws JSONException{
		JSONArray posts = null;
		try {
			posts = JObj_comm.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int n=0; if (posts!=null) n=posts.length();
		Commenti items[]= new Commenti[n+1];
		JSONObject JO;
		for (int i = 0; i < n; i++) {
			JO = posts.getJSONObject(i);
			items[i]=new Commenti();
			items[i].ObjID=ObjID;
			items[i].id=JO.optString("id");
			items[i].message=JO.optString("message");
			
			items[i].date=Utili.renderTimeStampLocale(JO.optString("created_time"));
			
			// Uses "like_count" when present, otherwise the text of "likes".
			items[i].like_count=JO.has("like_count") ? JO.optString("like_count") :JO.optString("likes");
			
			items[i].Ilike=JO.optBoolean("user_likes", false);
			items[i].can_remove=JO.optBoolean("can_remove",false);
			items[i].likesObj=JO.optJSONObject("likes");
			
			JSONObject atth=JO.optJSONObject("attachment");
			// Only "photo" attachments set pictURL, and the row shows its picture only when
			// pictURL is not null.
			if(atth!=null && "photo".equals(atth.optString("type"))){
				items[i].pictID=atth.getJSONObject("target").getString("id");
				items[i].pictURL=atth.getJSONObject("media").getJSONObject("image").getString("src");

			}
			
			
			
			
			JO=JO.getJSONObject("from");
			items[i].fromName=JO.getString("name");
			items[i].fromId=JO.getString("id");
			// A missing "picture" falls back to fromId, and the rest of the batch is kept.
			try{
				items[i].fromPicture=JO.getJSONObject("picture").getJSONObject("data").getString("url");
			}catch (JSONException e) {
				e.printStackTrace();
				items[i].fromPicture=items[i].fromId;
			}
		}
		items[items.length-1]=new Commenti();
		
		// The "next" URL is split at its first '?', and the query is decoded into a Bundle without
		// access_token. For "path?limit=25&after=X&access_token=T" the Bundle keeps limit and
		// after. With no '?' or no "next", isNext stays false.
		JSONObject nx=JObj_comm.optJSONObject("paging");
		if(nx!=null){
			String st=nx.optString("next");
			int x=st.indexOf("?");
			if(x!=-1){
				Bundle PagingNext=Qapi.decodeUrl(st.substring(x+1,st.length()));
				PagingNext.remove("access_token");
				items[items.length-1].isNext=true;
				items[items.length-1].NextStr=PagingNext;

			}
		}
			
		return items;
	}

	@Override
	public void onClick(View view) {
	}

	
	
	/**
	 * Every clickable view carries its row position as a tag, so this one adapter acts as the
	 * listener for all rows.
	 */
	private class CommAdapter extends ArrayAdapter<Commenti>  implements OnClickListener,OnLongClickListener,OnTouchListener{
		private String mLikes;
		/**
		 * The touch-down point recorded by onTouch, used by onLongClick to open the menu where the
		 * finger was.
		 */
		private int mPosX;
		private int mPosY;
		private LayoutInflater inflater;
		private Activity context;
		private int resource;
		private AQuery listAq;
		private int AvatWidth;
		private int PictWidth;

		
		public CommAdapter(Activity context, int resourceId, List<Commenti> objects,OnClickListener BtnNextListener) {
			super(context, resourceId, objects);
			this.resource=resourceId;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context=context;
			this.listAq = new AQuery(context);
			this.mLikes=this.context.getString(R.string.fb_comm_likes);
		}
		
		
		private class CommView{
			private ImageView AvatarView;
			private TextView FromView;
			private TextView MessView;
			private ImageView PictView;
			private LinearLayout TBcomm;
			private TextView LikesView;
			private TextView DateView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Holder pattern: vediamo se riusare la view e i conseguenti findViewById
			CommView viewHolder;
			if (convertView == null)
			{
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new CommView();
				viewHolder.AvatarView = (ImageView) convertView.findViewById(R.id.fb_comm_Avatar);
				//Setto dimensioni correette x immagine
				AvatWidth=viewHolder.AvatarView.getLayoutParams().width;
				viewHolder.FromView = (TextView) convertView.findViewById(R.id.fb_comm_from);
				
				viewHolder.MessView = (TextView) convertView.findViewById(R.id.fb_comm_mess);
				
				viewHolder.PictView = (ImageView) convertView.findViewById(R.id.fb_comm_pict);
				//Setto dimensioni correette x immagine
				PictWidth=viewHolder.PictView.getLayoutParams().width;
				//mi setto i click, poi li decodifico in base a che Id ho
				viewHolder.DateView = (TextView) convertView.findViewById(R.id.comm_date);
				
				viewHolder.LikesView = (TextView) convertView.findViewById(R.id.fb_tv_comm_likes);
				
				viewHolder.TBcomm = (LinearLayout) convertView.findViewById(R.id.comm_ll);
				viewHolder.TBcomm.setOnClickListener(this);
				viewHolder.TBcomm.setOnLongClickListener(this);
				viewHolder.TBcomm.setOnTouchListener(this);
				viewHolder.LikesView.setOnClickListener(this);
				viewHolder.PictView.setOnClickListener(this);
				
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (CommView)convertView.getTag();
			}
			// Re-tagged on every bind because recycled views still carry a previous position.
			viewHolder.TBcomm.setTag(position);
			viewHolder.LikesView.setTag(position);
			viewHolder.PictView.setTag(position);

			//Recupero l'item
			Commenti item = getItem(position);
			//Aggiorno la vista
			AQuery aq = listAq.recycle(convertView);
			Utili.setImageToView(aq, viewHolder.AvatarView, item.fromPicture,AvatWidth);
			viewHolder.FromView.setText(item.fromName);

			viewHolder.MessView.setText(item.message);
			viewHolder.DateView.setText(item.date);
			if(item.like_count.equals("")||item.like_count.equals("0")){
				viewHolder.LikesView.setVisibility(View.GONE);
			}else{
				viewHolder.LikesView.setText(" "+String.format(mLikes, item.like_count));
				viewHolder.LikesView.setVisibility(View.VISIBLE);
			}
			viewHolder.TBcomm.setVisibility(View.VISIBLE);
			// Reset before the pictURL check so that a recycled row doesn't keep showing the
			// previous comment's photo.
			viewHolder.PictView.setVisibility(View.GONE);
			viewHolder.PictView.setBackgroundResource(0);

			if(item.pictURL!=null){
				viewHolder.PictView.setVisibility(View.VISIBLE);
				Utili.setImageToView(aq, viewHolder.PictView, item.pictURL,PictWidth);
			}
			return convertView;
		}


		/**
		 * Tags past the end, such as after the list was cleared, are ignored. The action is chosen
		 * by the id of the tapped view: photo, likes count or whole row.
		 */
		@Override
		public void onClick(View view) {
			int position=(Integer) view.getTag();
	        if(position < getCount()){
	        	Commenti pi=getItem(position);
				switch (view.getId()) {
				case R.id.fb_comm_pict:
					fbApi.mostraFoto(context, pi.pictID, pi.pictURL,"","","");
					break;
				case R.id.fb_tv_comm_likes:
					mostraLikes(pi);
					break;
				case R.id.comm_ll:
					fbApi.mostraProfilo(context, pi.fromId,pi.fromName);
					break;

				default:
					break;
				}
	        }
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				mPosX = (int) event.getX() ;
	            mPosY = (int) event.getY() ;
	        }
			return false;
		}
		
		/**
		 * The menu is rebuilt from the comment each time. It offers like or unlike based on Ilike,
		 * "view likes" only with a non-zero count, and delete only when can_remove is true. Ids 0
		 * to 4 link the items to the switch below. Returning true consumes the long press, so the
		 * row's click does not also fire.
		 */
		@Override
		public boolean onLongClick(View view) {
	        int position=(Integer) view.getTag();
	        if(position < getCount()){
	        	final Commenti pi=getItem(position);
				Resources res=context.getResources();


	        	final Boolean Ilike=pi.Ilike;
	        	final boolean mio=pi.can_remove;
	        	// id azioni: 0 like, 1 profilo, 2 elimina, 3 vedi likes, 4 copia
	        	final QuickAction3D mQuickAction 	= new QuickAction3D(context,QuickAction3D.VERTICAL);
		  		ActionItem AI_like;
		  		if(!Ilike) AI_like 		= new ActionItem(0, res.getString(R.string.fb_post_Ilike)); 
		  		else AI_like 		= new ActionItem(0, res.getString(R.string.fb_post_notlike)); 
		  		mQuickAction.addActionItem(AI_like);
		  		ActionItem AI_commenta;
				if(!pi.like_count.equals("") && !pi.like_count.equals("0")){
					AI_commenta=new ActionItem(3, res.getString(R.string.fb_comm_viewlikes)); 
					mQuickAction.addActionItem(AI_commenta);
				}

		  		ActionItem AI_prof 		= new ActionItem(1, res.getString(R.string.fb_post_showprof)); 
		  		mQuickAction.addActionItem(AI_prof);
		  		
		  		ActionItem AI_copy		= new ActionItem(4, res.getString(R.string.fb_post_copy)); 
		  		mQuickAction.addActionItem(AI_copy);
		  		
		  		//Se è mio posso già eliminare i commenti
		  		if(mio){
					ActionItem AI_del		= new ActionItem(2, res.getString(R.string.fb_post_delete)); 
					mQuickAction.addActionItem(AI_del);
				}

		  		mQuickAction.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
	
					@Override
					public void onItemClick(QuickAction3D source, int pos,int actionId) {
						switch (actionId) {
						case 0:
							// Sends the opposite of Ilike as it was captured when the menu was
							// built.
							fbApi.like(context, pi.id, !Ilike);
							break;
						case 1:
							fbApi.mostraProfilo(context, pi.fromId,pi.fromName);
							break;
						case 4:
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(pi.message);
							break;
						case 2:
							fbApi.eliminaObj(context,pi.id);
							break;
						case 3:
							mostraLikes(pi);
							break;
						default:
							break;
						}
					}

				});
	        	mQuickAction.show(view,mPosX,mPosY);
	        }
	        return true;
		}


		/**
		 * Lists only the names in likesObj's "data" array, which can be fewer than like_count.
		 * Without that array nothing is shown. Tapping a name uses the same index into like_id to
		 * open that profile.
		 */
		private void mostraLikes(final Commenti pi) {
			if(!pi.like_count.equals("") && !pi.like_count.equals("0")){
				JSONArray JA=null;
				if(pi.likesObj!=null) JA=pi.likesObj.optJSONArray("data");
				int m;
				if(JA!=null){
					m=JA.length();
					final String[] like_id=new String[m];
					final String[] like_name=new String[m];
					JSONObject jo;

					for (int idx = 0; idx < m; idx++) {
						jo=JA.optJSONObject(idx);
						like_id[idx]=new String(jo.optString("id"));
						like_name[idx]=new String(jo.optString("name"));
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setCancelable(true);
					builder.setTitle(String.format(context.getResources().getString(R.string.fb_post_likes), pi.like_count));

					builder.setItems(like_name,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							fbApi.mostraProfilo(context,like_id[which],like_name[which]);
						}
					});

					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog AlD = builder.create();
							AlD.setOwnerActivity(act);
					        AlD.show();
						}
					});
				}

			}
		}

	}
}
