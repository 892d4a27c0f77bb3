/*
 * Loads notifications from a bound remote service and shows them in a clickable list. The
 * constructor binds to the service, and once it connects, scaricaNotifiche runs scaricaFQL, which
 * calls the service off the UI thread and reads the returned bundles from the shared Utili.notif
 * field. setNotif then turns each bundle into a Notifiche entry, filters it, and publishes it to
 * NotifAdapter one at a time; NotifAdapter renders the rows and routes row and avatar clicks. The
 * isrunning flag, cleared by exit, stops late task results from touching the list.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.daltelor.stream.BackRemService;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.preferences;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class notif_adapter{
	private Activity 					act;
	public ArrayAdapter<Notifiche> 		notifArrayAdapter;
    private BackRemService 				backRemService;
    /**
     * Only the first result that carries bundles clears the list; every later load appends its
     * entries to what is already shown.
     */
    public  Boolean 					first 					= true;
	private final 
	ServiceConnection 					serviceConnection;
	private final Intent 				backIntent 				= new Intent(actions.BACKSERVICE);
    private setProgressBar 				PB;
    /**
     * Set to false by exit; the async tasks check it on the UI thread so that results arriving
     * after exit neither refill the list nor touch the progress bar.
     */
    private boolean 					isrunning 				= true;
    
	public notif_adapter(Activity activity, setProgressBar PBar) {
		this.act = activity;
		this.PB= PBar;
		//Inizia il collegamento col ServiceConnection
		this.serviceConnection = new ServiceConnection() {
			
			/*Prende l'indirizzo del oggetto remoto*/
			public void onServiceConnected(ComponentName name,
					IBinder boundService) {
				// The binder is wrapped as the remote interface, and the first download starts
				// automatically as soon as the connection is up.
				backRemService = BackRemService.Stub
						.asInterface(boundService);
				scaricaNotifiche();
			}

			/*Setta a null il oggetto remoto*/
			public void onServiceDisconnected(ComponentName name) {
				backRemService = null;
				log.LogW("BackService disconnesso");
			}
		};
		notifArrayAdapter = new NotifAdapter(act, R.layout.notifiche_list, new ArrayList<Notifiche>());
		//Collega l'oggetto remoto
		if (backRemService == null) {
			if (activity.bindService(backIntent, serviceConnection,
					Context.BIND_AUTO_CREATE)) {
				log.LogI("bindRemoteService successed");
			} else {
				log.LogI("bindRemoteService failed");
			}
		}
				
	}
    
    /**
     * Returns silently until the service is connected. PB.onStart is paired with PB.onComplete in
     * scaricaFQL.onPostExecute, which is skipped after exit.
     */
    public void scaricaNotifiche(){
    	if (backRemService == null) return;
		log.LogI("Start request notifiche");
		PB.onStart();
		new scaricaFQL().executeOnThreadPool();
	}

    private class scaricaFQL extends ParallelAsyncTask<Void, Void, Void> {
    	/**
    	 * Stays null when the remote call returns false or throws, so onPostExecute leaves the
    	 * list unchanged and only completes the progress bar.
    	 */
    	private Bundle[] 	BdN = null;
		@Override
		protected Void doInBackground(Void... params) {
			if (backRemService != null){
				boolean res;
				try {
					res = backRemService.ScaricaNotifiche();
					// The service reports only success; the bundles themselves are read from the
					// static Utili.notif field after the call returns.
					if(res)	BdN = Utili.notif;
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
		
    	@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isrunning){
				if(BdN != null){
					if(first)notifArrayAdapter.clear();
					first = false;
					try {
						/*Avvia il task che aggiunge alla lista ogni
						 * notifica ricevuta*/
						new setNotif().executeOnThreadPool(BdN);
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					}
				}
				PB.onComplete();
			}
		}
    }
    
    /**
     * Converts bundles on a background thread and hands each kept entry to the UI thread through
     * publishProgress, so rows appear one by one.
     */
    private class setNotif extends ParallelAsyncTask<Bundle[], Notifiche, Void> {
		@Override
		protected Void doInBackground(Bundle[]... params) {
			Bundle[] par = params[0];
			if(par != null && par.length != 0){
				int n = par.length;
				Notifiche[] LC = new Notifiche[n];
				for (int i=0 ;i< n; i++){
					if(par[i] != null){
						// Bundle.getString returns null for a missing key, which overwrites the
						// empty-string defaults of Notifiche; getBoolean and getInt fall back to
						// false and 0. Only body is reset to an empty string afterwards, so href
						// may still be null.
						LC[i] = new Notifiche();
						LC[i].appId = par[i].getString("appId");
						LC[i].body = par[i].getString("body");
						LC[i].date = par[i].getString("date");
						LC[i].fromId = par[i].getString("fromId");
						LC[i].fromName = par[i].getString("fromName");
						LC[i].href = par[i].getString("href");
						LC[i].id = par[i].getString("id");
						LC[i].unread = par[i].getBoolean("unread");
						LC[i].titolo = par[i].getString("titolo");
						LC[i].type = par[i].getInt("type");
						LC[i].Object_id = par[i].getString("object_id");
						LC[i].Object_type = par[i].getString("object_type");
						LC[i].icon = par[i].getString("icon_url");
						LC[i].nuova = par[i].getBoolean("nuova");
						if(LC[i].body == null) LC[i].body = "";
						// A permissions error entry has its title and body replaced,
						// and permissions must hold at least three flags. Each false flag adds its
						// permission name to a comma-separated list. For example, flags {false,
						// true, false} give "manage_notifications,read_requests".
						if(LC[i].type == Costanti.NOTIF_TYPE_PERM_ERR){
							LC[i].permissions = par[i].getBooleanArray("permissions"); 
							LC[i].titolo = act.getString(R.string.fb_notif_perm_err_titl);
							String perm = "";
							boolean t = true;
							if(!LC[i].permissions[0]){
								perm = "manage_notifications";
								t = false;
							}if(!LC[i].permissions[1]){
								if(!t)perm += ",";
								perm += "read_mailbox";
								t=false;
							}if(!LC[i].permissions[2]){
								if(!t)perm += ",";
								perm += "read_requests";
							}
							LC[i].body = String.format(act.getString(R.string.fb_notif_perm_err_mess), perm);
								
						}
					}
				}
				int obj = 0;
				if (LC !=null)obj = LC.length;
				// General notifications are shown only when href starts with "http", because the
				// click handler only navigates in that case. Entries of every other type are always
				// shown.
				for(int i = 0; i<obj;i++){
					if ((LC[i] != null && LC[i].type == Costanti.NOTIF_TYPE_GENERAL_NOTIF && LC[i].href != null && (LC[i].href.startsWith("http"))) ||
							(LC[i] != null && LC[i].type != Costanti.NOTIF_TYPE_GENERAL_NOTIF)){
						publishProgress(LC[i]);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Notifiche... values) {
			if(isrunning){ 
				// Runs on the UI thread, where ArrayAdapter.add also refreshes the list.
				notifArrayAdapter.add(values[0]);
			}
			super.onProgressUpdate(values);
		}
	
    }
    

	private class Notifiche {
    	private int 		type;
    	private String 		id   				= "";
    	private String 		fromId 				= "";
    	private String 		fromName			= "";
    	private String 		titolo 				= "";
    	private String 		body 				= "";
    	private String 		date 				= "";
    	private String 		href 				= "";
    	private String 		appId 				= "";
    	private Boolean 	unread 				= false;
    	private Boolean		nuova				= false;
    	private String 		Object_id;
    	private String 		Object_type;
    	private String 		icon;
    	private boolean[] 	permissions;
	}
	
	/**
	 * Holds the child views of one row; it is stored as the row's tag so that findViewById runs
	 * only when a row is inflated.
	 */
	private class NotifView{
    	private ImageView 	AvatarView;
    	private TextView 	TitView;
    	private TextView 	BodyView;
    	private TextView 	DateView;
    }
    
	private class NotifAdapter extends ArrayAdapter<Notifiche> implements View.OnClickListener{
		private int 				resource;
	    private LayoutInflater 		inflater;
	    private Activity 			context;
	    private int					AvatWidth;
	    private AQuery				listAq;

	    public NotifAdapter(Activity Context, int resourceId, List<Notifiche> objects) {
	        super(Context, resourceId, objects);
	        resource = resourceId;
	        inflater = (LayoutInflater)Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        context = Context;
	        listAq = new AQuery(context);
	    }
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NotifView viewHolder;

            /* create a new view of my layout and inflate it in the row */
            if ( convertView == null ) {

                convertView = inflater.inflate( resource, parent, false );
                /* resource is the layout id */

                /* "view holder" design pattern */
                viewHolder 		= new NotifView();
                viewHolder.AvatarView				= (ImageView)convertView.findViewById(R.id.fb_notif_avatar);
                // The avatar width is read from the first inflated row's layout params and reused
                // as the image size for every later avatar load.
                AvatWidth							= viewHolder.AvatarView.getLayoutParams().width;
				viewHolder.TitView					= (TextView)convertView.findViewById(R.id.fb_notif_tit);
				viewHolder.BodyView					= (TextView)convertView.findViewById(R.id.fb_notif_body);
				viewHolder.DateView					= (TextView)convertView.findViewById(R.id.fb_notif_date);
				viewHolder.AvatarView.setOnClickListener(this);
				convertView.setOnClickListener(this);
				convertView.setTag(viewHolder);

            }else {
            	viewHolder = (NotifView) convertView.getTag();
            }

			// These two values are rewritten on every bind because recycled rows change position;
			// onClick reads the avatar position from the tag and the row position from the content
			// description.
			viewHolder.AvatarView.setTag(Integer.valueOf(position));
			convertView.setContentDescription(String.valueOf(position));
			
			final Notifiche item = getItem(position);		
			
			// A permissions error shows the error icon. Friend requests and general notifications
			// load the sender's picture by fromId.
			// All other types show the messages icon.
			if (item.type == Costanti.NOTIF_TYPE_PERM_ERR){
				viewHolder.AvatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_notif_error));
			}else if(item.type == Costanti.NOTIF_TYPE_FRIEND_REQ || item.type == Costanti.NOTIF_TYPE_GENERAL_NOTIF){
				// recycle rebinds the shared AQuery to this row, so the avatar load is tied to the
				// recycled view.
				AQuery aq = listAq.recycle(convertView);
				Utili.setImageToView(aq, viewHolder.AvatarView, item.fromId, AvatWidth);
			}else{
				viewHolder.AvatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.messaggi));
			}
			
			if(item.unread){
				boolean theme_white = (preferences.THEME == R.style.MyThemeWhite || preferences.THEME == R.style.MyThemeWhite_b);
				// Unread rows get a highlight that depends on whether a white theme is active;
				// resource 0 removes it so that a recycled row does not keep an old highlight.
				convertView.setBackgroundResource(theme_white?R.color.comm_bg_white:R.color.comm_bg_black);
			}else{
				convertView.setBackgroundResource(0);
			}
				
			viewHolder.TitView.setText(item.titolo);
			viewHolder.BodyView.setText(item.body);
			// Hiding the body view for an empty body keeps the row from showing a blank line.
			if(item.body == null || (item.body != null && item.body.equals(""))) viewHolder.BodyView.setVisibility(View.GONE);
			else viewHolder.BodyView.setVisibility(View.VISIBLE);
			viewHolder.DateView.setText(" " + item.date);	
			Utili.setIconPost(listAq, viewHolder.DateView, item.icon);
			
			if (item.nuova){
			}
			
            return convertView;
        }
		
		private String getPostId (String href, String Postid){
			String data;
			if (!href.contains("/permalink/" + Postid)){
				String[] parti = href.replace("//", "_").split("/");
				if(parti.length >= 4){
						data = parti[3];	
				}else{
					data = null;
				}
			}else{
				data = Postid;
			}
			return data;
		}
		
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
				case R.id.fb_notif_list_lay:
					// The position was stored as a string in the row's content description by
					// getView.
					final Notifiche pi = getItem(Integer.parseInt((String) v.getContentDescription()));
					if(pi.type == Costanti.NOTIF_TYPE_GENERAL_NOTIF){
						if (pi.href != null && (pi.href.startsWith("http"))){
							String postId;
							// Index just past the "?"; with no "?" it is 0 and the whole href is
							// decoded. Only the "sk=group_" branch uses it.
							int n = (pi.href.indexOf("?")+1);
							if("group".equals(pi.Object_type)){
								postId = getPostId(pi.href, pi.Object_id);
								if(postId != null){
									fbApi.mostraPost(context, postId);
								}else{
									fbApi.mostraProfilo(context, pi.Object_id, "");
								}
								
							}else if("stream".equals(pi.Object_type)){
									fbApi.mostraPost(context, pi.Object_id);
							}else if("stream".equals(pi.Object_id)){
									fbApi.mostraPost(context, pi.Object_type);
							}else if("event".equals(pi.Object_type)){
								// When href does not contain "events/" followed by the object id,
								// the entry is opened as a post; otherwise it is opened as an
								// event for the current user.
								if(!pi.href.contains("events/" + pi.Object_id)){
									fbApi.mostraPost(context, pi.Object_id);
								}else{
									fbApi.mostraEvento(context, Utili.getMyID(), pi.Object_id, "", null, null, null);
								}
							}else if(pi.href.contains("sk=group_")){
								String st = Qapi.decodeUrl(pi.href.substring(n)).getString("sk");
								// Keeps the text after the first underscore, so an sk value of
								// "group_789" yields the profile id "789".
								st = st.substring(st.indexOf("_")+1);
								fbApi.mostraProfilo(context, st, "");
							}else if(pi.href.contains("photo.php?")){
								Bundle bd = Utili.getFotoAndAlbumFromLink(pi.href);
								String st = bd.getString("foto");
								String al = bd.getString("album");
								fbApi.mostraFoto(context, st, "", al, "", "");
							}else if(pi.href.contains("album.php?")){
								Bundle bd = Utili.getFotoAndAlbumFromLink(pi.href);
								String st = bd.getString("foto");
								fbApi.mostraAlbum(context, st, "", "", "", "", "", "");
							}else{
								// Any other link is handed to whichever app handles ACTION_VIEW
								// for it, and a failure is shown as a toast instead of
								// propagating.
								Intent intent = new Intent();
						        intent.setAction(android.content.Intent.ACTION_VIEW);
						        intent.setData(Uri.parse(pi.href));
						        try{
						        	context.startActivity(intent);
						        }catch(Exception e){
						        	e.printStackTrace();
						        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
						        }
							}
							// A general notification is marked read only after a click on a link
							// starting with "http", and only when the preference allows it; the
							// local flag is cleared so the highlight goes away on refresh.
							if(pi.unread && preferences.NOTIFICATONS_SET_READ) {
								fbApi.setNotificationRead("notif_" + Utili.getMyID() + "_" + pi.id);
								pi.unread = false;
								notifyDataSetChanged();
							}
						}
					}else if (pi.type > 0){
						fbApi.mostraMessaggi(context, "me");
					}else if (pi.type == Costanti.NOTIF_TYPE_FRIEND_REQ){
						fbApi.inviaRichAmicizia(context, pi.fromId);
					}else if (pi.type == Costanti.NOTIF_TYPE_PERM_ERR){
						eseguiLogin();
					}
					break;
				case R.id.fb_notif_avatar:
					// The avatar position is stored as an Integer tag, unlike the row's string
					// content description.
					final Notifiche pi2 = getItem((Integer) v.getTag());
					if(pi2.type == Costanti.NOTIF_TYPE_PERM_ERR){
						eseguiLogin();
					}else if(pi2.type == Costanti.NOTIF_TYPE_FRIEND_REQ || pi2.type == Costanti.NOTIF_TYPE_GENERAL_NOTIF){
						fbApi.mostraProfilo(context, pi2.fromId, "");
					}else{
						fbApi.mostraMessaggi(context, "me");
					}

					break;
            }
        }
		
		private void eseguiLogin(){
	      	Intent intent = new Intent();
	        intent.setAction(actions.SHOW_LOGIN);
	        // Request code 0; any result is delivered to the hosting activity's onActivityResult.
	        context.startActivityForResult(intent, 0);
        }
	}

	public void exit() {
		// Clearing the flag before clearing the list means no task still running can add rows
		// afterwards. The service stays bound until scollegaServizio is called.
		this.isrunning = false;
		this.notifArrayAdapter.clear();
		
	}
	
	public void scollegaServizio(){
		act.unbindService(serviceConnection);
		log.LogI("unBindRemoteService");
	}
	
	/**
	 * Collects the ids of unread entries and clears their flags first, then sends one read request
	 * per id and refreshes the list once at the end; nothing is sent when no entry is unread.
	 */
	public void markAllRead(){
		int obj = notifArrayAdapter.getCount();
		if (obj > 0){
			ArrayList<String> LN = new ArrayList<String>();
			for (int i = 0; i < obj; i++) {
				Notifiche nt = notifArrayAdapter.getItem(i);
				if(nt.unread){
					LN.add(nt.id);
					nt.unread = false;
				}
			}
			obj = LN.size();
			if(obj > 0){
				for (int i = 0; i < obj; i++) {
					fbApi.setNotificationRead("notif_" + Utili.getMyID() + "_" + LN.get(i));
				}
				notifArrayAdapter.notifyDataSetChanged();
			}
		}
	}

}
