/*
 * Home screen that checks the stored Facebook session first, then sends button taps to the fbApi
 * screens. If the session has expired or the saved permission string lacks any entry of
 * Login.PERMISSIONS, onCreate starts Login with cookies cleared. If the session is about to
 * expire, it starts Login without clearing them. Otherwise it loads the session, opens a cached
 * token and may jump to a screen named in the "start_activity" extra. The static extra_perm and
 * chat_perm snapshot two preferences before the settings screen opens, so onActivityResult can see
 * which were newly switched on and log in again. Logout expires the token remotely, wipes the
 * local session and restarts Login whatever the server replies.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.facebook.SessionState;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.markupartist.android.widget.ActionBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Main extends Activity implements View.OnClickListener, MenuItem.OnMenuItemClickListener {
    
    /**
     * Request codes that onActivityResult switches on to tell the settings screen from the login
     * screen.
     */
    private static final int ACT_PREFS     = 0;
    private static final int ACT_LOGIN = 1;
    private Views vs;
    /**
     * Static, and also saved in onSaveInstanceState, so a recreated activity still compares
     * against the values taken before settings opened.
     */
    private static boolean extra_perm = false;
    private static boolean chat_perm = true;

	@Override
	protected void onDestroy() {
		  BitmapAjaxCallback.clearCache();
		  FileIO.EliminaCacheScaduta();
		  log.LogI("Main: ondestroy");
		  super.onDestroy();
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("extra_perm", extra_perm);
		outState.putBoolean("chat_perm", chat_perm);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		setTheme(preferences.THEME);
     	super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    Utili.locale = Locale.getDefault().toString();
    	vs = new Views();
    	// The chat button is hidden and gets no click listener in abilitaPulsanti.
    	vs.btnChat.setVisibility(View.INVISIBLE);
	    abilitaPulsanti();	    
	    setupActionBar();
	    if(savedInstanceState != null)
	    {
	    	extra_perm = savedInstanceState.getBoolean("extra_perm");
	    	chat_perm = savedInstanceState.getBoolean("chat_perm");
	    }
	    // sess_scad is true when Utili.loadSession(false, this) returns false, and that forces a
	    // login below.
	    boolean sess_scad = !Utili.loadSession(false, this);
	    boolean sess_in_scad = Utili.isSessionInExpiring();      
 	    SharedPreferences settings = getSharedPreferences(Costanti.SESSION_KEY, MODE_PRIVATE);
        String perm = settings.getString(Costanti.FB_PERMISSION, null);
        // True when no permission string was saved or any required permission is missing from it.
        boolean perm_manc = !permissionOk(Login.PERMISSIONS, perm);
         
	    if (sess_scad || perm_manc) {
	      	login(false, true);		            	  
	    } else if (sess_in_scad) {
	      	login(false, false);
	    }
	    else
	    {
	    	Utili.loadSession(true, this);     
            MySession mss = MySession.getCurrSession(true);
            // A cached token that is loaded but not yet opened is opened here with no callback.
            if(mss.getState() == SessionState.CREATED_TOKEN_LOADED)            
                mss.openForRead(null);
        	preferences.load(this);
            Bundle bd = getIntent().getExtras();
    	    if (bd != null && savedInstanceState == null) {	    	  
	    	   	// Set by whoever starts Main, to jump straight to notifications or messages; any
	    	   	// other value is ignored. A recreated Main has jumped already.
	    	   	String act = bd.getString("start_activity");
	    	   	if(act != null)
	    	   	{
	    	   		if(act.equals("notifiche"))
	    	   			fbApi.mostraNotifiche(this);
	    	   		else if(act.equals("messaggi"))
	    	   			fbApi.mostraMessaggi(this, "me");	    	   			
	    	    }
    	    }
	    }	    
    }
    
    /**
     * Splits the saved string on commas and whitespace, so "a, b" and "a,b" both match. Order and
     * extra saved entries do not matter. A null string returns false. Example: a saved
     * "read_stream,publish_stream" fails on the first array entry, "read_mailbox", and returns
     * false.
     */
    private boolean permissionOk(String[] permissions, String old)
    {
    	if(old != null)
    	{
    		String[] splits = old.split("[,\\s]+");
    		Set<String> oldSet = new HashSet<String>(Arrays.asList(splits));
    		for(String perm: permissions)
    		{
    			if(!oldSet.contains(perm))
    			{
    				log.LogE("permessi mancanti");
    				return false;
    			}
    		}
    		return true;
    	}
    	return false;
    }

    private void abilitaPulsanti() {    
	    vs.btnHome.setOnClickListener(this);
	    vs.btnProf.setOnClickListener(this);
	    vs.btnAmici.setOnClickListener(this);
	    vs.btnMess.setOnClickListener(this);
	    vs.btnGruppi.setOnClickListener(this);
	    vs.btnPag.setOnClickListener(this);
	    vs.btnEventi.setOnClickListener(this);
	    vs.btnNote.setOnClickListener(this);
	    vs.btnNotif.setOnClickListener(this);
	    vs.btnCheckin.setOnClickListener(this);
    }
	
    private void setupActionBar() {
    	ActionBar aBar = (ActionBar)findViewById(R.id.actionBar_ref);
    	aBar.setHomeLogo(R.drawable.stream);
    	aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) {
			@Override
			public void performAction(View view) {
		     	// Each action bar action does nothing until a session has been loaded into
		     	// Utili.session.
		     	if(!Utili.session.isEmpty()) {
		      		fbApi.mostraPubblicaMessaggio(Main.this, Utili.getMyID(),Utili.getMyName(), "post", Costanti.PROFILE_TYPE_USER);
		     	}
			}
		});
    	aBar.addAction(new Utili.setAction(R.drawable.ab_cerca) {
			@Override
			public void performAction(View view) {
		     	if(!Utili.session.isEmpty())
		      		fbApi.mostraCerca(Main.this);
			}
		});
    	aBar.addAction(new Utili.setAction(R.drawable.ab_logout) {
			@Override
			public void performAction(View view) {
		     	if(!Utili.session.isEmpty())
		      		Main.this.logout();
			}
		});
    }
	
    @Override
    public void onClick(View v) {
     	// Button taps are ignored while Utili.session is empty, such as while Login is still
     	// running.
     	if(!Utili.session.isEmpty())
     	{	
	    	String ID = Utili.getMyID();
	    	String name = Utili.getMyName();
			switch(v.getId()){
				case R.id.BtnHome:
					fbApi.mostraHome(this);
				break;
				case R.id.BtnProf:
					fbApi.mostraProfilo(this, ID, name);
				break;
				case R.id.BtnAmici:
					fbApi.mostraAmici(this, ID);
				break;
				case R.id.BtnMess:
					fbApi.mostraMessaggi(this, "me");
				break;
				case R.id.BtnGruppi:
					fbApi.mostraGruppi(this, ID);
				break;
				case R.id.BtnPag:
					fbApi.mostraLikes(this, ID);
				break;
				case R.id.BtnEventi:
					fbApi.mostraEventi(this, ID, name, Costanti.PROFILE_TYPE_USER);
				break;
				case R.id.BtnNote:
					fbApi.mostraNote(this, ID, name, Costanti.PROFILE_TYPE_USER);
				break;
				case R.id.BtnNotif:
					fbApi.mostraNotifiche(this);
				break;
				case R.id.BtnCheckin:
					fbApi.mostraCheckins(this, "me");
				break;
			}
     	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // The items get ids 1 and 2 in the order they are added, and onMenuItemClick switches on
	    // those numbers.
	    int order = 1;
	    menu.add(0, order++, 0, getString(R.string.fb_settings))
	    .setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_manage);
	    menu.add(0, order++, 0, getString(R.string.fb_about)).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_info_details);
	    return true;
    }
    
    @Override
	public boolean onMenuItemClick(MenuItem arg0) {
    	switch(arg0.getItemId()) {
	    	case 1: // impostazioni applicazione
	    		{
					// Values are taken before settings opens, so onActivityResult can tell which
					// preferences changed.
					extra_perm = getExtraPermissions();
					chat_perm = getChatPermission();
	    		    Intent intent = new Intent();
	    		    intent.setAction(actions.SHOW_PREFERENZE);
	    		    startActivityForResult(intent, ACT_PREFS);
	    		}
	    	    break;
	    	case 2:
	    		this.aboutDialog();
	    		break;
    	}
	    return true;
    }
    
    private void aboutDialog() {
    	LayoutInflater lyt = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	View about = lyt.inflate(R.layout.about, null, false);
    	
    	String versionTitle = this.getString(R.string.fb_about_title);
    	try { 
    	   PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0); 
    	   versionTitle += " v" + pi.versionName;
    	} catch (PackageManager.NameNotFoundException e) { } 
         
    	AlertDialog AlD = new android.app.AlertDialog.Builder(this)
   		 	.setTitle(versionTitle)
		 	.setIcon(android.R.drawable.ic_dialog_info)
		 	.setView(about)
		 	.setPositiveButton(android.R.string.ok, null)
		 	.create();
    	AlD.setOwnerActivity(this);
    	AlD.show();	    	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode)
    	{
    		case ACT_PREFS:
    		{
				preferences.load(this);
				boolean new_perm = getExtraPermissions();
				boolean new_chat = getChatPermission();
				// Only a switch from off to on triggers a new login; switching off does nothing.
				// If only chat changed, new_perm is false and Login asks again for the publish
				// PERMISSIONS.
				if((extra_perm != new_perm && new_perm) || (chat_perm != new_chat && new_chat))
				{
					Utili.SSO_LOGIN = false;
	    			login(new_perm, false);    				       			
				}
    		}
		    break;
    		case ACT_LOGIN:
    			// If Login is cancelled, Main closes too, so the home screen is never left without
    			// a session.
    			if(resultCode == RESULT_CANCELED)
				    finish();
    			break;
    	}
    }
    
    private void login(boolean extras, boolean clearCoockies) {
    	Intent intent = new Intent();
    	intent.setAction(actions.SHOW_LOGIN);
    	// The extra keys must match the ones Login.onCreate reads.
    	intent.putExtra(getPackageName() + "extras", extras);
    	intent.putExtra(getPackageName() + "force", clearCoockies);
    	startActivityForResult(intent, ACT_LOGIN);
	}
  
	private void logout() {
	    Bundle b = new Bundle();
	    b.putString("method", "auth.expireSession");
	    // The token must be read before clearSession wipes it further down.
	    b.putString("access_token", Utili.getAccessToken(null));
	    
    	String url = "https://api.facebook.com/restserver.php?";
	    url += Qapi.encodeUrl(b);
	    
	    Utili.SSO_LOGIN = false;
    	
    	logoutChat();
    	Utili.clearSession();
 		AQuery aq = new AQuery(this);
    	aq.ajax(url, String.class, new AjaxCallback<String>(){
    			@Override
    			public void callback(String url, String result, AjaxStatus status) {
    				// The reply is only logged; login is restarted in every case, with cookies
    				// cleared.
    				if("OK".equals(result))
	    			{
	    				log.LogI("Ricevuto il logout: OK");
	    			}
	    			else
	    			{	
		    			if("false".equals(result) || "".equals(result))
		    				log.LogE("Ricevuto FALSE nel logout");
		    			else 
		    				log.LogE(status.getMessage());
	    			}
	    			Main.this.login(false, true);
    			}
	    });
    }
	
	private void logoutChat() {
	}
	
	private boolean getExtraPermissions() {
		// Defaults are false for extra permissions and true for chat, matching the initial values
		// of the static flags.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("extra_perm", false);
	}
	private boolean getChatPermission() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("send_pm_chat", true);
	}

    /**
     * Field initializers call findViewById, so this must be created only after setContentView.
     */
    private class Views {
    	private Button btnHome = (Button)findViewById(R.id.BtnHome);
    	private Button btnProf = (Button)findViewById(R.id.BtnProf);
    	private Button btnAmici = (Button)findViewById(R.id.BtnAmici);
    	private Button btnMess = (Button)findViewById(R.id.BtnMess);
    	private Button btnGruppi = (Button)findViewById(R.id.BtnGruppi);
    	private Button btnPag = (Button)findViewById(R.id.BtnPag);
    	private Button btnEventi = (Button)findViewById(R.id.BtnEventi);
    	private Button btnNote = (Button)findViewById(R.id.BtnNote);
    	private Button btnNotif = (Button)findViewById(R.id.BtnNotif);
    	private Button btnCheckin = (Button)findViewById(R.id.BtnCheckin);
    	private Button btnChat = (Button)findViewById(R.id.BtnChat);
    }
    
}
