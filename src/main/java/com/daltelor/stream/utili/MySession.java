/*
 * Extends the Facebook SDK Session with a user id, name and permission string kept in a
 * SharedPreferences file named by Costanti.SESSION_KEY. The token itself is cached by a shared
 * static strategy. Extras are loaded in the constructor, written by saveExtras and blanked when
 * the strategy clears the token. getCurrSession returns the active session and can create and
 * register a new one.
 */
package com.daltelor.stream.utili;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.daltelor.stream.Utili;

public class MySession extends Session {
	private static final long serialVersionUID = 1L;
	private static final String UID = "uid";
	private static final String NAME = "name";

	private String uid;
	private String name;
	private String perm;

	private static String FB_KEY = Costanti.SESSION_KEY;

	/**
	 * Built once at class load from Utili.cont, so that context must be set before MySession is
	 * first touched.
	 */
	private static MyPreferencesTokenStrategy tcs = new MyPreferencesTokenStrategy(Utili.cont, FB_KEY);

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPermissions(String permissions) {
		perm = permissions;
	}

	public MySession(Context context, String applicationId) {
		super(context, applicationId, tcs);
		loadExtras();
	}

	static public void refresh() {
		Session sess = Session.getActiveSession();
		if (sess != null) {
			sess.close();
			Session.setActiveSession(null);
		}
	}

	static public MySession getCurrSession(boolean nuova) {

		// The active session is cast, so any session registered elsewhere must also be a
		// MySession.
		MySession ms = (MySession) getActiveSession();

		if (ms == null || ms.isClosed()) {
			// With nuova false a missing or closed session is returned as is, which may be null or
			// closed.
			if (nuova) {
				ms = new MySession(Utili.cont, "YOUR_FACEBOOK_APP_ID");
				setActiveSession(ms);
			}
		}

		return ms;
	}

	static public class MyPreferencesTokenStrategy extends
			SharedPreferencesTokenCachingStrategy {
		/**
		 * KEY names the extras file cleared below; it is not passed to the superclass, which keeps
		 * its own token key.
		 */
		private String KEY;

		public MyPreferencesTokenStrategy(Context context, String cacheKey) {
			super(context);
			KEY = cacheKey;
		}

		@Override
		public Bundle load() {
			return super.load();
		}

		@Override
		public void save(Bundle data) {
			super.save(data);
		}

		@Override
		public void clear() {
			super.clear();
			SharedPreferences sp = Utili.cont.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Values are overwritten with empty strings rather than removed, so a later loadExtras
			// yields "" instead of null.
			editor.putString(UID, "");
			editor.putString(NAME, "");
			editor.putString(Costanti.FB_PERMISSION, "");
			editor.commit();
		}
	}

	public void saveExtras() {
		SharedPreferences sp = Utili.cont.getSharedPreferences(FB_KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(UID, uid);
		editor.putString(NAME, name);
		editor.putString(Costanti.FB_PERMISSION, perm);
		editor.commit();
	}

	/**
	 * Loads back what saveExtras stored, so a restart keeps the permission value.
	 */
	private void loadExtras() {
		SharedPreferences sp = Utili.cont.getSharedPreferences(FB_KEY,
				Context.MODE_PRIVATE);
		// Before any save each field defaults to null.
		uid = sp.getString(UID, null);
		name = sp.getString(NAME, null);
		perm = sp.getString(Costanti.FB_PERMISSION, null);
	}

}
