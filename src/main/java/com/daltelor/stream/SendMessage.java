/*
 * Composes a chat message to one friend and sends it over XMPP. The recipient's id and name come
 * from the launching intent's extras or from the friend picker, and the id is kept in mToID and as
 * the To button's tag. Send starts a background thread that opens a connection, logs in with the
 * access token, sends one chat packet and disconnects. The outcome is posted back through the
 * handler as a result runnable, which shows a toast and finishes the activity on success.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.daltelor.stream.utili.SASLXFacebookPlatformMechanism;
import com.daltelor.stream.utili.actions;
import com.markupartist.android.widget.ActionBar;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendMessage extends Activity implements View.OnClickListener {
	
	/**
	 * View ids are copied into constants so onClick can use them as switch labels.
	 */
	private static final int 	ACT_PICKFRIEND = 0,
								btnCanc        = R.id.sendmess_btnCancel,
								btnSend        = R.id.sendmess_btnSend,
								btnTo          = R.id.sendmess_btnTo,
								editMsg        = R.id.sendmess_messageEdit;

	private Handler 		handler;
	private String 			mToID,
							mToName,		
							mMsg;
	private views vs;
	private final String mDomain = "chat.facebook.com";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.sendmessage);
		// Default result; cancelling or a failed send changes it to RESULT_CANCELED.
		setResult(RESULT_OK);
		
		vs = new views();		
		setupActionBar();
		
		vs.mBtnSend.setOnClickListener(this);
		vs.mBtnCanc.setOnClickListener(this);
		vs.mBtnTo.setOnClickListener(this);
		
		handler = new Handler();
		
		String pkg = getPackageName();
		Bundle bd = getIntent().getExtras();
		
		// Every extra key is prefixed with the package name.
		if (bd != null){			
			mToID 	= bd.getString(pkg + "toid");
			mToName = bd.getString(pkg + "toname");
			mMsg 	= bd.getString(pkg + "message");
			vs.mBtnTo.setTag(mToID);
			vs.mBtnTo.setText(mToName);
			vs.mEditMsg.setText(mMsg);				
		}
		
		// Without a recipient the button asks the user to pick a friend.
		if (mToID == null) vs.mBtnTo.setText(getString(R.string.fb_sendmess_pickfriend));	
	}
	
	private void setupActionBar(){
		vs.mBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				SendMessage.this.finish();
			}
		});
		vs.mBar.setTitle(getString(R.string.fb_sendmess_titl));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case btnSend:
			closeSoftKeyboard();
			String msg = vs.mEditMsg.getText().toString();
			// A recipient and non-empty text are both required; otherwise the click does nothing.
			if ((vs.mBtnTo.getTag() != null) && (!TextUtils.isEmpty(msg))){
				vs.mBar.setProgressBarVisibility(View.VISIBLE);
				// The network work runs off the UI thread; handler was created in onCreate, so
				// results come back on the thread that built the views.
				new Thread(new sendMessage(msg, handler), "ThSendXmppMessage").start();
			}
			break;
		case btnCanc:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case btnTo:
			Intent intent = new Intent();
			intent.setAction(actions.PICK_FRIEND);
			startActivityForResult(intent, ACT_PICKFRIEND);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
		case ACT_PICKFRIEND:
			if (resultCode == Activity.RESULT_OK){
				Bundle ext = data.getExtras();
				mToID = ext.getString(getPackageName() + "id");
				mToName = ext.getString(getPackageName() + "name");
				vs.mBtnTo.setText(mToName);
				vs.mBtnTo.setTag(mToID);				
			}
			break;
		}
	}

	private void closeSoftKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus can be null when nothing has focus; the resulting exception is
			// caught and only logged.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On failure the activity stays open with the typed text, so the user can retry.
	 */
	private class result implements Runnable{
		
		private boolean OK;
		private String error;
		
		public result(boolean success, String error){
			this.OK = success;
			this.error = error;
		}
		
		@Override
		public void run() {
			vs.mBar.setProgressBarVisibility(View.INVISIBLE);
			String txt;
			if (this.OK){
				txt = getString(R.string.fb_sendmess_send_OK);
				setResult(RESULT_OK);
				finish();
			} else {
				txt = getString(R.string.fb_sendmess_send_err, error);
				setResult(RESULT_CANCELED);				
			}
			Toast.makeText(SendMessage.this, txt, Toast.LENGTH_LONG).show();			
		}		
	}
	
	private class sendMessage implements Runnable{
		
		private String msg;
		private Handler hnd;
		
		public sendMessage(String message, Handler handler){
			this.msg = message;
			this.hnd = handler;
		}
		
		@Override
		public void run() {
			// OK stays false when sendMessage throws, so the catch reports failure with the
			// exception's message.
			boolean OK = false;
			try {
				OK = sendMessage(this.msg);				
				hnd.post(new result(OK, null));
			} catch (Exception e) {
				e.printStackTrace();
				hnd.post(new result(OK, e.getMessage()));
			}
		}		
	}
	
	private Boolean sendMessage(String msg) throws Exception{
		
		// 5222 is the standard XMPP client port.
		ConnectionConfiguration mConfig = new ConnectionConfiguration(mDomain, 5222);
		mConfig.setDebuggerEnabled(false);
		mConfig.setSASLAuthenticationEnabled(true);
		mConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		
		// Smack keeps SASL mechanisms in static state, so this setup is repeated on every send;
		// the index sets preference, 0 being tried first.
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		SASLAuthentication.supportSASLMechanism("DIGEST-MD5", 1);
		SASLAuthentication.supportSASLMechanism("PLAIN", 2);
		SASLAuthentication.unregisterSASLMechanism("KERBEROS_V4");
		SASLAuthentication.unregisterSASLMechanism("GSSAPI");
     	
		// Certificate checks for the TLS session enabled by the security mode above.
		mConfig.setVerifyChainEnabled(true);		
		mConfig.setVerifyRootCAEnabled(true);
		mConfig.setExpiredCertificatesCheckEnabled(true);
		mConfig.setNotMatchingDomainCheckEnabled(true);
		mConfig.setSelfSignedCertificateEnabled(false);
		mConfig.setReconnectionAllowed(true);
		// No presence or roster is needed to send a single message.
		mConfig.setSendPresence(false);
		mConfig.setRosterLoadedAtLogin(false);
		
		XMPPConnection mConnection = new XMPPConnection(mConfig);		
		try {
			mConnection.connect();		
			mConnection.login("YOUR_FACEBOOK_APP_ID", Utili.getAccessToken(null));		
			Message mess = new Message("-" + mToID + "@" + mDomain, Message.Type.chat);
			mess.setBody(msg);
			mConnection.sendPacket(mess);		
		} finally {
			// One connection per message: it is opened, logged in, used for one packet and closed,
			// also when a step fails.
			mConnection.disconnect();
		}
		
		// Reached only when every step above completed without throwing.
		return true;
	}
			
	/**
	 * Views are looked up when the object is built, so it must be created after setContentView.
	 */
	private class views{
		private ActionBar 		mBar     = (ActionBar) SendMessage.this.findViewById(R.id.actionBar_ref);
		private Button 			mBtnTo   = (Button)   SendMessage.this.findViewById(btnTo),
								mBtnSend = (Button)   SendMessage.this.findViewById(btnSend),
								mBtnCanc = (Button)   SendMessage.this.findViewById(btnCanc);
		private EditText 		mEditMsg = (EditText) SendMessage.this.findViewById(editMsg);
	}
}
