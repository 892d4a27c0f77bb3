/*
 * Signs the user in to Facebook and records who they are. onCreate reads two flags and passes them
 * to auth_facebook. If the session is already open, it asks for more permissions. Otherwise it
 * opens the session for publishing with PERMISSIONS. Once the status callback sees an open
 * session, me() fetches the Graph "me" object, and meCallback stores the id, name and permission
 * list before closing with RESULT_OK. Errors show a toast and close with RESULT_CANCELED. The
 * private finish(boolean) detaches the callback and clears Utili.on_login.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.log;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Requested when opening a session, and saved joined by commas in meCallback; Main checks the
	 * saved list against this array, so adding an entry makes existing users log in again.
	 */
	public static final String[] PERMISSIONS = new String[] {
		"read_mailbox",
		"read_requests",
		"rsvp_event",
		"create_event",
		"manage_pages",
		"manage_notifications",
		"user_checkins",
		"friends_checkins",
		"read_friendlists",
		"manage_friendlists",
		"read_stream",
		"publish_stream",

		"user_photos",
		"friends_photos",			
		"user_groups",
		"friends_groups",
		"user_events",
		"friends_events",
		"user_notes",
		"friends_notes",
		"user_videos",
		"friends_videos",
		"user_birthday",
		"friends_birthday",
		"user_likes",
		"friends_likes",
		"xmpp_login"
	};
	/**
	 * Requested only as extra read permissions on a session that is already open, when the caller
	 * sets the "extras" flag.
	 */
	public static final String[] PERMISSIONS_EXTRA = new String[] {
		"user_interests",
		"friends_interests",
		"user_about_me",
		"friends_about_me",
		"user_website",
		"friends_website",
		"user_hometown",
		"friends_hometown",
		"user_location",
		"friends_location",
		"user_relationships",
		"friends_relationships",
		"user_relationship_details",
		"friends_relationship_details",
		"user_activities",
		"friends_activities"
	};
	
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Request code for the open request; onActivityResult passes its result to the session but
	 * does not finish here, leaving that to the status callback or meCallback.
	 */
	private final int ACTIVITY_SSO = 1000;

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback runs on each session state change; only an open session starts the
			// profile request.
			if(session.isOpened()) {
				me();
			}
			else if(SessionState.OPENING.equals(state)) {
			} 			
			if(exception != null)
			{
				Toast.makeText(Utili.cont, exception.getMessage(), Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish(false);				
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean extras = false;
		boolean force = false;
	    Bundle bd = this.getIntent().getExtras();
	    if (bd != null) {
	    	// Keys are the package name plus "extras" or "force", matching the extras Main.login
	    	// puts on the intent.
	    	extras = (bd.getBoolean(getPackageName() + "extras", false));
	    	force = (bd.getBoolean(getPackageName() + "force", false));
			log.LogD("Login: extras=" + extras + "; force=" + force);
	    }
		auth_facebook(extras, force);
	}
	
	private void auth_facebook(boolean extra, boolean force) {
		MySession mss = MySession.getCurrSession(true);

        if(mss.isOpened()) {
        	if(extra)
        		mss.requestNewReadPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS_EXTRA));
        	else
        		mss.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
        }
        else {
        	Session.OpenRequest or = new Session.OpenRequest(this);
    		String FB_PERMISSIONS = TextUtils.join(",", PERMISSIONS);
    		or.setPermissions(FB_PERMISSIONS);
    		// With Utili.SSO_LOGIN false, the web login dialog is used instead of the installed
    		// Facebook app; Main clears that flag before logout and before asking for new
    		// permissions.
    		if(!Utili.SSO_LOGIN)
    			or.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    		or.setCallback(statusCallback);
    		or.setRequestCode(ACTIVITY_SSO);
    		// Cookies are cleared before opening so the web login does not carry over the previous
    		// account's sign-in.
    		if(force)
    	        Utili.clearFacebookCookies(this);
    		mss.openForPublish(or);
        }
	}
		
	private void me() {
	    Bundle bu = new Bundle();		    
	    bu.putString("format", "json");
	    bu.putString("access_token", MySession.getCurrSession(true).getAccessToken());
	    AQuery aq = new AQuery(this);
	    
		String url = "https://graph.facebook.com/me?"+Qapi.encodeUrl(bu);
		// AQuery finds the handler by the name "meCallback" on this object, so that method must
		// stay public with this signature.
		aq.ajax(url , String.class, this, "meCallback");		
	}
	
	public void meCallback(String url, String response, AjaxStatus status) {
		log.LogI("Request me ticevuto");
		if (response != null) {
	        JSONObject obj = null;	    	      
	        String err = "";
	    	try {
				obj = Qapi.parseJson(response, this);
			} catch (JSONException e) {
				e.printStackTrace();
				log.LogE("Login JSON Error:"+e.getMessage());
				err = e.getMessage();
			} catch (FbError e) {
				log.LogE("Login Facebook Error:"+e.getMessage());
				e.printStackTrace();
				err = e.getMessage();
			}
			// obj is still null here when parsing threw, and err then holds the exception message
			// for the toast.
			if (obj == null) {
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();					
				setResult(RESULT_CANCELED);
				finish(false);					
			}
	        else
	        {				    
	            String uid = obj.optString("id");
	            String name = obj.optString("name");
	            MySession ss = MySession.getCurrSession(true);
	            ss.setUid(uid);
	            ss.setName(name);
	            // Saves the whole PERMISSIONS list as granted; Main.permissionOk compares against
	            // this string on the next start.
	            ss.setPermissions(TextUtils.join(",", PERMISSIONS));
	            ss.saveExtras();
	            setResult(RESULT_OK);
	            finish(true);
	        }	
	    } 
		else
		{
			log.LogE(status.getMessage());
            Toast.makeText(this, status.getMessage(), Toast.LENGTH_SHORT).show();			
            setResult(RESULT_CANCELED);
            finish(false);
		}
	}
	
	private void finish(boolean loadSession) {
		if(loadSession)
		{
			// Only on success: reloads the session into Utili and reloads preferences before the
			// activity closes.
			Utili.loadSession(true, Login.this);
			preferences.load(this);
		}
		MySession.getCurrSession(true).removeCallback(statusCallback);
		Utili.on_login = false;
		finish();		
	}

	@Override
	protected void onDestroy() {
		Utili.on_login = false;
		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
		switch (requestCode) {
			case ACTIVITY_SSO:
			// For the default authorize code, the result is also passed back to Main, and the
			// activity finishes, loading the session only on RESULT_OK.
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				if (data != null) {
					Bundle bd = data.getExtras();
					log.LogI("on activity result: "+bd.toString());
				} else {
					log.LogI("on activity result: cancelled / data=null");
				}		        
		        MySession.getCurrSession(true).onActivityResult(this, requestCode, resultCode, data);
		        if(requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		        {		        	
		        	this.setResult(resultCode);
		        	finish(resultCode == Activity.RESULT_OK);
		        }		        
		        break;
		}	
    }
}
