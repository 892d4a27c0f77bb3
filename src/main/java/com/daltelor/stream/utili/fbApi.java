/*
 * Opens the app's screens and sends Graph API requests. Each "mostra" method builds an Intent with
 * a custom action from actions, puts its arguments as extras keyed by the package name plus a
 * suffix, and starts it. The write methods (like, delete, event reply, check-in, event creation,
 * tagging, marking a notification read) each start a new Thread. That thread fills a Bundle with
 * an access token from Utili and calls Qapi.openUrl with POST. Results go to a
 * Utili.SendGraphListener on that worker thread, and only like and eliminaObj move them to the UI
 * thread for a Toast.
 */
package com.daltelor.stream.utili;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.daltelor.stream.R;
import com.daltelor.stream.Utili;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class fbApi {
	
	/**
	 * Ends with a slash so that ids and edges can be appended directly, e.g. GRAPH_PATH + ID +
	 * "/likes".
	 */
	public static final String GRAPH_PATH = "https://graph.facebook.com/";
	public static final String FQL_PATH = "https://graph.facebook.com/fql";
	/**
	 * Base of the mobile web pages; old_scriviMessaggio appends "messages/compose/" to it.
	 */
	public static final String FB_MOBILE_URL = "http://m.facebook.com/";

	/**
	 * Uses startActivityForResult, so it needs an Activity and the result comes back to cnt's
	 * onActivityResult with requestCode.
	 */
	public static void mostraSendMessage(Activity cnt,String ToId,String ToName,String Message,int requestCode) {
		String pname = cnt.getPackageName();
		Intent intent = new Intent();
		// Extra keys are the package name with the suffix glued on and no separator, e.g. package
		// com.example.app gives key "com.example.apptoid"; receivers must build the same keys.
		intent.putExtra(pname + "toid", ToId);
		intent.putExtra(pname + "toname", ToName);
		intent.putExtra(pname + "message", Message);
		intent.setAction(actions.SHOW_SEND_XMPPMSG);
		cnt.startActivityForResult(intent,requestCode);
	}

	public static void mostraHome(Context cnt) {
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_HOME);
		cnt.startActivity(intent);
	}

	/**
	 * A null ID makes the call do nothing at all; name is not checked and may be null.
	 */
	public static void mostraProfilo(Context cnt,String ID,String name) {
		if(ID!=null){
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_PROFILE);		
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "name",name);
		cnt.startActivity(intent);
		}
	}

	/**
	 * No null check here, unlike mostraProfilo, so a null ID is sent on as a null extra.
	 */
	public static void mostraAmici(Context cnt,String ID) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_FRIENDS);
		intent.putExtra(pname + "id",ID);
		cnt.startActivity(intent);
	}
	public static void mostraCerca(Context cnt) {
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_CERCA);
		cnt.startActivity(intent);
	}

	/**
	 * Silently does nothing when ID is null.
	 */
	public static void mostraGruppi(Context cnt,String ID) {
		if(ID!=null){
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_GROUPS);
		intent.putExtra(pname + "id",ID);
		cnt.startActivity(intent);
		}
	}
	/**
	 * Same guard as mostraGruppi: a null ID starts nothing.
	 */
	public static void mostraLikes(Context cnt,String ID) {
		if(ID!=null){
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_LIKES);
		intent.putExtra(pname + "id",ID);
		cnt.startActivity(intent);
		}
	}

	/**
	 * Only EventId is checked; the user id, times and status strings are passed through even when
	 * null.
	 */
	public static void mostraEvento(Context cnt,String UserID,String EventId,String EventName,String EventStart,String EventEnd,String RSP_status) {
		if(EventId!=null){
		String pname=cnt.getPackageName();
		Intent intent = new Intent(actions.SHOW_EVENT);
		intent.putExtra(pname + "userid",UserID);
		intent.putExtra(pname + "eventid",EventId);
		intent.putExtra(pname + "name",EventName);
		intent.putExtra(pname + "start",EventStart);
		intent.putExtra(pname + "end",EventEnd);
		intent.putExtra(pname + "status",RSP_status);
		cnt.startActivity(intent);
		}
	}

	/**
	 * type is stored as an int extra, so the receiver must read it with an int getter under the
	 * "type" key.
	 */
	public static void mostraEventi(Context cnt,String ID,String name,int type) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_EVENTS);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "name",name);
		intent.putExtra(pname + "type",type);
		cnt.startActivity(intent);
	}
	/**
	 * Does nothing when id is null; the other fields are passed as given.
	 */
	public static void mostraNota(Context cnt,String id,String fromName,String fromId,String subject,String cr_time) {
		if(id!=null){
			String pname=cnt.getPackageName();
			Intent intent = new Intent();
			intent.setAction(actions.SHOW_NOTE);
			intent.putExtra(pname + "id",id);
			intent.putExtra(pname + "fromname",fromName);
			intent.putExtra(pname + "fromid",fromId);
			intent.putExtra(pname + "subject",subject);
			intent.putExtra(pname + "cr_time",cr_time);
			cnt.startActivity(intent);
		}
	}
	/**
	 * profType is stored under the "type" key as an int.
	 */
	public static void mostraNote(Context cnt,String ID,String name,int profType) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_NOTES);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "name",name);
		intent.putExtra(pname + "type",profType);
		cnt.startActivity(intent);
	}

	/**
	 * No guard: every argument, including a null ID, goes straight into the extras.
	 */
	public static void mostraMessaggio(Context cnt, String ID, String fromId,String fromName,String to, String subj, String mess, String date) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_MESSAGE);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "fromid",fromId);
		intent.putExtra(pname + "fromname",fromName);
		intent.putExtra(pname + "to",to);
		intent.putExtra(pname + "subj",subj);
		intent.putExtra(pname + "mess",mess);
		intent.putExtra(pname + "date",date);
		cnt.startActivity(intent);
	}
	public static void mostraMessaggi(Context cnt,String ID) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_MESSAGES);
		intent.putExtra(pname + "id",ID);
		cnt.startActivity(intent);
	}

	/**
	 * All seven strings are copied into extras with no checks.
	 */
	public static void mostraAlbum(Context cnt,String id,String fromName,String fromid,String name,String description,String location,String cr_time) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_ALBUM);
		intent.putExtra(pname + "id",id);
		intent.putExtra(pname + "fromname",fromName);
		intent.putExtra(pname + "fromid",fromid);
		intent.putExtra(pname + "name",name);
		intent.putExtra(pname + "description",description);
		intent.putExtra(pname + "location",location);
		intent.putExtra(pname + "cr_time",cr_time);
		cnt.startActivity(intent);
	}
	/**
	 * OwnerID is stored under the suffix "owner", not "ownerid", so receivers must use that key.
	 */
	public static void mostraFoto(Context cnt,String ID,String picture,String AlbumID,String AlbumName,String OwnerID) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_FOTO);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "picture",picture);
		intent.putExtra(pname + "albumid",AlbumID);
		intent.putExtra(pname + "albumname",AlbumName);
		intent.putExtra(pname + "owner",OwnerID);
		cnt.startActivity(intent);
	}

	public static void mostraVideo(Context cnt,String ID,String picture) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_VIDEO);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "picture",picture);
		cnt.startActivity(intent);
	}
	/**
	 * Plays a video from a previously downloaded file if one exists. Otherwise, on Honeycomb and
	 * later, it hands the remote URL to a viewer. On older systems, or when no viewer can take the
	 * URL, it downloads the file with progress instead.
	 */
	public static void mostraFullVideo(Context cnt,String source) {
		// A null or empty source starts nothing.
		if(source!=null&&!"".equals(source)){
			// The local path is derived from the URL by FileIO, so the same source always maps to
			// the same candidate file.
			final String fName=FileIO.getDownloadFileNameFromUrl(source);
			File down=new File(fName);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			if(down.exists()==true){
				Uri uri=Uri.fromFile(down);
				intent.setDataAndType(uri, "video/*");
				try {
					cnt.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}else{
				final Uri uri=Uri.parse(source);
				if(Utili.isHoneycombAndUp()==true){
					String ext=uri.getLastPathSegment();
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					ext=ext.substring(ext.lastIndexOf(".")+1);
					String type = mime.getMimeTypeFromExtension(ext);
					intent.setDataAndType(uri, type);
					try {
					cnt.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						FileIO.downloadFileWithProgress(cnt, source);
					}	
				}else{
					// Below Honeycomb the remote URL is never handed to a viewer; the file is
					// always downloaded.
					FileIO.downloadFileWithProgress(cnt, source);
				}	
			}
		}
	}
	/**
	 * Passes empty strings and false so that every extra of the full form is present, with only
	 * the id meaningful.
	 */
	public static void mostraPost(Context cnt,String ID) {
		fbApi.mostraPost(cnt,ID,"","","","",false,"","","","","","","","","","","","","");
	}

	public static void mostraPost(Context cnt,String ID,String From,String To,String FromID,String Messaggio,Boolean HaAllegato,String Picture
			,String Link,String object_id,String Source,String Name,String Caption,String Description,String Data,String Like,String Comm,String Type,String Icon,String Story) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_POST);
		intent.putExtra(pname + "id",ID);
		intent.putExtra(pname + "from",From);
		intent.putExtra(pname + "to",To);
		intent.putExtra(pname + "fromid",FromID);
		intent.putExtra(pname + "message",Messaggio);
		intent.putExtra(pname + "haallegato",HaAllegato);
		intent.putExtra(pname + "picture",Picture);
		intent.putExtra(pname + "link",Link);
		intent.putExtra(pname + "object_id",object_id);
		intent.putExtra(pname + "source",Source);
		intent.putExtra(pname + "name",Name);
		intent.putExtra(pname + "caption",Caption);
		intent.putExtra(pname + "description",Description);
		intent.putExtra(pname + "data",Data);
		intent.putExtra(pname + "like",Like);
		intent.putExtra(pname + "comm",Comm);
		intent.putExtra(pname + "type",Type);
		intent.putExtra(pname + "icon",Icon);
		intent.putExtra(pname + "story",Story);
		cnt.startActivity(intent);
	}
	public static void mostraNotifiche(Context cnt) {
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_NOTIFICATIONS);
		cnt.startActivity(intent);
	}
	/**
	 * checkin_obj must be non-null because toString is called on it; the receiver gets JSON text
	 * and has to parse it back.
	 */
	public static void mostraCheckin(Context cnt,JSONObject checkin_obj) {
		String pname=cnt.getPackageName();
		Intent intent=new Intent();
		intent.putExtra(pname + "checkin", checkin_obj.toString());
		intent.setAction(actions.SHOW_CHECKIN);
		cnt.startActivity(intent);
	}
	public static void mostraCheckins(Context cnt,String ID) {
		String pname=cnt.getPackageName();
		Intent intent=new Intent();
		intent.putExtra(pname + "id", ID);
		intent.setAction(actions.SHOW_CHECKINS);
		cnt.startActivity(intent);
	}
	/**
	 * Delegates with empty strings for every link field.
	 */
	public static void mostraPubblicaMessaggio(Context cnt,String ToID,String ToName,String Tab,int profile_type) {
		mostraPubblicaMessaggio(cnt, ToID, ToName, Tab,"", "", "", "", "", "", profile_type);
	}

	/**
	 * PictureLink is passed into the Link slot (extra "link"), while the Picture argument of the
	 * full form stays empty.
	 */
	public static void mostraPubblicaMessaggio(Context cnt,String ToID,String ToName,String Tab,String PictureLink,int profile_type) {
		mostraPubblicaMessaggio(cnt, ToID, ToName, Tab,PictureLink, "", "", "", "", "",profile_type);
	}

	/**
	 * profile_type is stored as an int under "type"; the string fields become extras as given.
	 */
	public static void mostraPubblicaMessaggio(Context cnt,String ToID,String ToName,String Tab,String Link,String LinkName,String Caption,String Description,String Source,String Picture,int profile_type) {
		String pname=cnt.getPackageName();
		Intent intent = new Intent();
		intent.setAction(actions.SHOW_PUBBL_MESS);

		intent.putExtra(pname + "id",ToID);
		intent.putExtra(pname + "name",ToName);
		intent.putExtra(pname + "tab",Tab);
		intent.putExtra(pname + "link",Link);
		intent.putExtra(pname + "linkname",LinkName);
		intent.putExtra(pname + "caption",Caption);
		intent.putExtra(pname + "description",Description);
		intent.putExtra(pname + "source",Source);
		intent.putExtra(pname + "picture",Picture);
		intent.putExtra(pname + "type",profile_type);
		cnt.startActivity(intent);
	}
	/**
	 * Runs on a new thread and POSTs to ID/likes. When Add is false it adds method=delete, so the
	 * same POST removes the like. The outcome is shown as a Toast through the listener below,
	 * which moves to the UI thread.
	 */
	public static void like(final Activity act, final String ID, final Boolean Add) {
		Thread th=new Thread(new Runnable() 
		{
			public void run(){
		String m="";
		Boolean ok=false;
		Bundle bd=new Bundle();
		final String res;
		// A null argument to getAccessToken is used wherever no specific user is needed;
		// creaEvento passes user_id instead.
		bd.putString("access_token", Utili.getAccessToken(null));
		if(Add==false){
			bd.putString("method", "delete");
		}
		// Both callbacks are called on the worker thread, so each posts to act's UI thread before
		// showing a Toast.
		Utili.SendGraphListener listener=new Utili.SendGraphListener() {
			
			@Override
			public void onError(String error) {
				final String err=error;
				act.runOnUiThread(new Runnable(){
					public void run(){
						String text = String.format(act.getResources().getString(R.string.fb_send_like_err), err);
						Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			
			@Override
			public void onComplete(final String response) {
				act.runOnUiThread(new Runnable(){
					public void run(){
			try {
				// The result is ignored; the call only checks for an error payload, and if it
				// throws FbError the message is routed to onError.
				Qapi.parseJson(response, null);
				String text;
				// Only the exact body "true" counts as success; any other body is shown inside the
				// error message.
				if(response.equals("true")){
					text = act.getResources().getString(R.string.fb_send_like_OK);
				}else{
					text = String.format(act.getResources().getString(R.string.fb_send_like_err), response);
				}
				Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				log.LogE("JSON Error:" + e.getMessage());
			} catch (FbError e) {
				final String err=e.getMessage();
				onError(err);
				log.LogE("Facebook Error:" + e.getMessage());
			}
	
					}});}
		};
		try{
		// Blocking network call, which is why the whole method runs on its own thread.
		res=Qapi.openUrl(null,GRAPH_PATH + ID+"/likes", "POST", bd);
		log.LogI(res);
		// ok only decides which line is written to the log below; the user sees the listener's
		// Toast.
		if(res.equals("true"))ok=true;
		listener.onComplete(res);
		}catch (Qapi.QapiError e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
		if(ok){
		m="Like inviato con successo";}
		else{
		m="Like non inviato a causa di un errore..";}
		log.LogI(m);	
			}
		});
		th.start();
	}
	/**
	 * Asks for confirmation first. Only the positive button starts a worker thread that deletes
	 * ObjID with a POST that carries method=DELETE, and the outcome is shown as a Toast on act's
	 * UI thread.
	 */
	public static void eliminaObj(final Activity act, final String ObjID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.fb_attenzione);
		builder.setMessage(R.string.fb_post_delete_confirm);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.fb_annulla, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.fb_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Thread th=new Thread(new Runnable() 
				{
					public void run(){
						Utili.SendGraphListener listener=new Utili.SendGraphListener() {
				            
				            @Override
				            public void onError(String error) {
								final String err=error;
								act.runOnUiThread(new Runnable(){
									public void run(){
										String text = String.format(act.getResources().getString(R.string.fb_send_delete_err), err);
										Toast.makeText(act, text, Toast.LENGTH_LONG).show();
									}
								});
								
				            }
				            
				            @Override
				            public void onComplete(final String response) {
								act.runOnUiThread(new Runnable(){
									public void run(){
				            	try {
									Qapi.parseJson(response, null);
									String text;
									if(response.equals("true")){
										text = act.getResources().getString(R.string.fb_send_delete_OK);
									}else{
										text = String.format(act.getResources().getString(R.string.fb_send_delete_err), response);
									}
									Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
									log.LogE("JSON Error:" + e.getMessage());
								} catch (FbError e) {
									final String err=e.getMessage();
									onError(err);
									log.LogE("Facebook Error:" + e.getMessage());
								}
				            	
								}});}
				        };
							Bundle bd=new Bundle();
							bd.putString("access_token", Utili.getAccessToken(null));
							// Deletion is expressed as a POST with a method parameter, not as an
							// HTTP DELETE.
							bd.putString("method", "DELETE");
							try{
								String res=Qapi.openUrl(null,GRAPH_PATH+ObjID, "POST", bd);
								log.LogI(res);
								listener.onComplete(res);
							}catch (Qapi.QapiError e) {
								e.printStackTrace();
								listener.onError(e.getMessage());
							}
					}
				});
				th.start();
			}
		});
		AlertDialog AL=builder.create();
		// Binds the dialog to act, whose runOnUiThread is also used later for the Toasts.
		AL.setOwnerActivity(act);
		AL.show();		        
	}
	/**
	 * Maps Response 0 to /attending, 1 to /maybe and 2 to /declined; any other value keeps the
	 * default /maybe. The listener is called on the worker thread, so callers must switch to the
	 * UI thread themselves.
	 */
	public static void inviaRispostaEvento(final String EventID,final int Response, final Utili.SendGraphListener listener) {
		Thread th=new Thread(new Runnable() 
		{
			public void run(){
		Bundle bd=new Bundle();
		bd.putString("access_token", Utili.getAccessToken(null));
		String resp="/maybe";
		switch(Response){
			case 0:
				resp="/attending";
				break;
			case 1:
				resp="/maybe";
				break;
			case 2:
				resp="/declined";
				break;
		}	
		try{
			String res=Qapi.openUrl(null,GRAPH_PATH+EventID+resp, "POST", bd);
			log.LogI(res);		
			listener.onComplete(res);
		}catch (Qapi.QapiError e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
			}
		});
		th.start();
	}
	/**
	 * An empty UserID opens no dialog; a null one would throw on equals.
	 */
	public static void inviaRichAmicizia(Context cnt,String UserID){
		if(!UserID.equals("")){
			FbDialog fbd=new FbDialog(cnt);
			fbd.showFriendReqDialog(UserID);
		}
	}
	/**
	 * Opens the mobile compose page with ACTION_VIEW, so whichever app handles http URLs shows it.
	 */
	public static void old_scriviMessaggio(Context cnt){
			String url=fbApi.FB_MOBILE_URL+"messages/compose/";
		    Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_VIEW);
		    intent.setData(Uri.parse(url));
		    cnt.startActivity(intent);	    
	}
	public static void rispondiMessaggio(Context cnt,String toUserID){
		FbDialog fbd=new FbDialog(cnt);
		fbd.showSendMessage(toUserID);
	}
	/**
	 * POSTs a check-in to me/checkins on a thread named ThCreaCheck. location is sent as its JSON
	 * text under "coordinates" and must be non-null; tags are added only when tagsIds is non-null.
	 * The listener runs on the worker thread.
	 */
	public static void creaCheckin(final String placeId,final String tagsIds,final String message,final JSONObject location,final Utili.SendGraphListener listener) {
		Thread th = new Thread(new Runnable()
		{
			public void run() {
				Bundle params = new Bundle();
				params.putString("access_token", Utili.getAccessToken(null));
				params.putString("place", placeId);
				params.putString("message", message);
				params.putString("coordinates", location.toString());
				if(tagsIds!=null)params.putString("tags", tagsIds);
				try {
					String res = Qapi.openUrl(null, GRAPH_PATH + "me/checkins", "POST", params);
					listener.onComplete(res);
				} catch (Qapi.QapiError e) {
					e.printStackTrace();
					listener.onError(e.getMessage());
				}
			}
		},"ThCreaCheck");
		th.start();		
	}
	/**
	 * Returns the "id" field as a string, e.g. {"id":"123"} gives "123"; a missing id or text that
	 * is not JSON, such as "true", gives "".
	 */
	private static String getRespID(String Response){
		try {
			JSONObject json = new JSONObject(Response);
			if (json.has("id")) {
				return json.get("id")
						.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Creates an event for user_id and then optionally invites people, all on a thread named
	 * ThCreaEvento. The listener gets the final response on that thread, or the error message if a
	 * request fails.
	 */
	public static void creaEvento(final Context cnt,final String user_id,final String name,final String descr,final Calendar start,final Calendar end,final String loc,final String privacy, final String invitati,final Utili.SendGraphListener listener) {
			Thread th=new Thread(new Runnable() 
			{
				public void run(){
					// The Z pattern writes a numeric zone offset such as +0100 after the seconds.
					SimpleDateFormat fbDTFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						Bundle bu = new Bundle();
						// The creation request uses user_id's token, while the invite step below
						// uses the default token.
						bu.putString("access_token", Utili.getAccessToken(user_id));
						bu.putString("name", name);
						// Empty description and location are left out; these strings must be
						// non-null because equals is called on them.
						if(!descr.equals(""))bu.putString("description", descr);
						bu.putString("start_time", fbDTFormat.format(start.getTime()));
						bu.putString("end_time", fbDTFormat.format(end.getTime()));
						if(!loc.equals(""))bu.putString("location", loc);
						bu.putString("privacy_type", privacy);
						// This default is only seen in the final log line when the first request
						// fails.
						String res="Errore creazione evento";
						try {
							res = Qapi.openUrl(null,GRAPH_PATH+user_id+ "/events", "POST", bu);
							log.LogI("evento creato: "+res);
							res=getRespID(res);
							// Invites are sent only when the reply had a numeric id and invitati
							// is non-empty; otherwise res, which is now the id or "", is what the
							// listener receives.
							if(res.matches("\\d+")&&(invitati!=null&&!invitati.equals(""))){
								bu.clear();
								bu.putString("access_token", Utili.getAccessToken(null));
								// The literal "all" is a sentinel meaning every friend; any other
								// value is posted as the users list.
								if(!invitati.equals("all")){
									bu.putString("users", invitati);
									res = Qapi.openUrl(null,GRAPH_PATH+res+ "/invited", "POST", bu);
								}else{
									//tutti i contatti: richiesta batch che invita tutti gli amici
									String batch="[{ \"method\": \"GET\",\"name\" : \"get-friends\",\"relative_url\": \"me/friends?limit=10000\"},{ \"method\": \"POST\",\"relative_url\": \""+res+"/invited?users={result=get-friends:$.data.*.id}\"}]"; 
									bu.putString("batch", batch);
									res = Qapi.openUrl(null,GRAPH_PATH, "POST", bu);
								}
								log.LogI("invitati: "+res);
							}
							// Gets the invite response when invites were sent, otherwise the event
							// id or "".
							listener.onComplete(res);
						} catch (Qapi.QapiError e) {
							e.printStackTrace();
							listener.onError(e.getMessage());
						}
					log.LogI(res);
				}
			},"ThCreaEvento");
			th.start();		
			
	}
	/**
	 * Plain holder pairing an id with a display name.
	 */
	public static class Users{
		public String ID;
		public String Name;
		
		public Users(String id,String name) {
			super();
			this.ID = id;
			this.Name = name;
		}
		
	}
	/**
	 * Posts a tag of UserID on FotoID, with the floats turned to text, e.g. 12.5f becomes "12.5".
	 * It runs on thread ThAddTag and the listener is called there.
	 */
	public static void addTag(final String FotoID,final String UserID,final float X,final float Y,final Utili.SendGraphListener listener) {
		Thread th = new Thread(new Runnable()
		{
			
			public void run() {
				Bundle bu = new Bundle();
				bu.putString("access_token", Utili.getAccessToken(null));
				bu.putString("to", UserID);
				bu.putString("x", String.valueOf(X));
				bu.putString("y", String.valueOf(Y));
				String res = "Errore creazione tag";
				try {
					res = Qapi.openUrl(null, GRAPH_PATH + FotoID + "/tags", "POST", bu);
					listener.onComplete(res);
					} catch (Qapi.QapiError e) {
					e.printStackTrace();
					listener.onError(e.getMessage());
				}
				log.LogI(res);
			}
		}, "ThAddTag");
		th.start();
	}
	/**
	 * Keeps TB's tag in step with its state: unchecking clears the tag, and checking opens a
	 * two-choice dialog. Cancelling that dialog unchecks the button again.
	 */
	public static void selectFriends(Activity act,final ToggleButton TB, int requestCode){
		if(!TB.isChecked()){
			TB.setTag(null);
		}else{
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(act.getString(R.string.fb_pubblica_selamici));
		builder.setCancelable(true);
		// The order here fixes the which values handled in onSelectFriendsclick: 0 is all friends,
		// 1 is a chosen subset.
		final String[] items = new String[2];
		items[0] = new String(act.getString(R.string.fb_pubblica_tuttiamici));
		items[1] = new String(act.getString(R.string.fb_pubblica_alcuniamici));
		builder.setItems(items, new onSelectFriendsclick(act,TB,requestCode))
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					TB.setChecked(false);
			
				}
			}).show();
		}	
	}
	/**
	 * Acts on the choice: 0 sets the tag "all", the same sentinel creaEvento treats as every
	 * friend; 1 opens the friend picker for "me" with requestCode. The chosen friends return
	 * through onActivityResult, so the tag is not set here.
	 */
	private static class onSelectFriendsclick implements DialogInterface.OnClickListener {
		private int requestCode;
		private Activity act;
		private ToggleButton tb;
		public  onSelectFriendsclick(Activity act,ToggleButton TB, int requestCode){
			this.act=act;
			this.requestCode=requestCode;
			this.tb=TB;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				tb.setTag("all");
				break;
			case 1:
				Intent intent = new Intent();
				intent.setAction(actions.PICK_FRIENDS);
				intent.putExtra(act.getPackageName()+"id", "me");
				act.startActivityForResult(intent,requestCode);
				break;
			}
		}
	}
	/**
	 * POSTs unread=0 to the notification on thread ThSetNotifRead. There is no callback, and every
	 * failure is only printed.
	 */
	public static void setNotificationRead(final String notifId){
		Thread th=new Thread(new Runnable() 
		{
			public void run(){
				Bundle bu = new Bundle();
				bu.putString("access_token", Utili.getAccessToken(null));
				bu.putString("unread","0");
				try {
					Qapi.parseJson(Qapi.openUrl(null,GRAPH_PATH+notifId, "POST", bu),null);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FbError e) {
					e.printStackTrace();
				} catch (Qapi.QapiError e) {
					e.printStackTrace();
				}
			}
		},"ThSetNotifRead");
		th.start();
	}
}
