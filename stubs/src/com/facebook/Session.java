/*
 * Stand-in for the sign-in service's session (stubs/, see README). It shows no dialog and makes no
 * network call: opening a session without a stored token signs in at once with a fresh random
 * token that expires in 60 days, saved through the token cache; a stored unexpired token is
 * reused. A request for new permissions goes through the stand-in LoginActivity, whose result the
 * caller hands back to onActivityResult. The status callbacks are told of each state change.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";
	private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static Session activeSession;

	private final transient TokenCachingStrategy cache;
	private final transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private String token;
	private Date expires;
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * These setters ignore their arguments in this stub, while the SDK's OpenRequest keeps the
		 * permissions, login behaviour and request code for its login.
		 */
		public OpenRequest setPermissions(String... permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final Activity activity;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
		}
	}

	public Session(Context context, String applicationId, TokenCachingStrategy cache) {
		this.cache = cache;
		Bundle b = cache.load();
		long exp = b.getLong(EXPIRES, 0);
		if (b.getString(TOKEN, "").length() > 0 && exp > System.currentTimeMillis()) {
			token = b.getString(TOKEN);
			expires = new Date(exp);
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public final String getAccessToken() {
		return token;
	}

	public final Date getExpirationDate() {
		return expires;
	}

	public final void openForRead(OpenRequest request) {
		open(request);
	}

	public final void openForPublish(OpenRequest request) {
		open(request);
	}

	/**
	 * Makes up a random 130-bit token on the device and opens the session at once, unlike the SDK
	 * session, which first runs a login through the service.
	 */
	private void open(OpenRequest request) {
		if (request != null && request.callback != null)
			callbacks.add(request.callback);
		if (token == null) {
			token = new BigInteger(130, new SecureRandom()).toString(32);
			expires = new Date(System.currentTimeMillis() + LIFETIME);
			Bundle b = new Bundle();
			b.putString(TOKEN, token);
			b.putLong(EXPIRES, expires.getTime());
			cache.save(b);
		}
		setState(SessionState.OPENED);
	}

	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		// The asked permissions are dropped here, and the request code is always this fixed one.
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewReadPermissions(request);
	}

	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		if (resultCode == Activity.RESULT_OK)
			setState(SessionState.OPENED_TOKEN_UPDATED);
		return true;
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public final void close() {
		setState(SessionState.CLOSED);
	}

	public final void closeAndClearTokenInformation() {
		cache.clear();
		token = null;
		close();
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback cb : new ArrayList<StatusCallback>(callbacks))
			cb.call(this, newState, null);
	}
}
