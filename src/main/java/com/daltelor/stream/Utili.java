package com.daltelor.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.facebook.SessionState;
import com.daltelor.stream.utili.DbCache;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.markupartist.android.widget.ActionBar;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session store and shared helpers of the app.
 */
public class Utili {
	/** Application context, set when the session is first read. */
	public static Context cont;
	/** Session profiles: profile id to its access token; the signed-in user is always there. */
	public static HashMap<String, String> session = new HashMap<String, String>();
	public static boolean on_login = false;
	public static boolean SSO_LOGIN = true;
	public static String locale = Locale.getDefault().toString();
	public static Bundle[] notif;
	/** AQuery cache key of the full size photo being shown. */
	public static String FotoTag;

	/**
	 * 24 hours in milliseconds: 86,400,000.
	 */
	private static final long EXPIRING_MS = 24 * 60 * 60 * 1000L;

	public static abstract class setAction implements ActionBar.Action {
		private final int drawable;

		public setAction(int drawable) {
			this.drawable = drawable;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}
	}

	public interface SendGraphListener {
		void onComplete(String response);

		void onError(String error);
	}

	/**
	 * True when a stored, unexpired session exists; with load true it also becomes the one in use.
	 */
	public static boolean loadSession(boolean load, Context a) {
		cont = a.getApplicationContext();
		MySession ms = MySession.getCurrSession(true);
		// A token loaded from storage but not yet opened counts as valid too.
		boolean valid = ms.isOpened() || ms.getState() == SessionState.CREATED_TOKEN_LOADED;
		if (valid && load) {
			// Cleared first, so only the signed-in user's token remains.
			session.clear();
			session.put(getMyID(), ms.getAccessToken());
		}
		return valid;
	}

	public static boolean isSessionInExpiring() {
		MySession ms = MySession.getCurrSession(false);
		// True when the session ends within 24 hours, and also once it has already ended; false
		// with no session or no expiration date.
		return ms != null && ms.getExpirationDate() != null
				&& ms.getExpirationDate().getTime() - System.currentTimeMillis() < EXPIRING_MS;
	}

	public static void clearSession() {
		MySession ms = MySession.getCurrSession(false);
		if (ms != null)
			ms.closeAndClearTokenInformation();
		session.clear();
	}

	@SuppressWarnings("deprecation")
	public static void clearFacebookCookies(Context c) {
		CookieSyncManager.createInstance(c);
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * The token of a session profile, or the user's for any other id; null when signed out.
	 */
	public static String getAccessToken(String id) {
		String token = id == null ? null : session.get(id);
		// An unknown or null id falls back to the signed-in user's token.
		return token != null ? token : session.get(getMyID());
	}

	public static String getMyID() {
		MySession ms = MySession.getCurrSession(false);
		String id = ms == null ? null : ms.getUid();
		return id == null ? "" : id;
	}

	public static String getMyName() {
		MySession ms = MySession.getCurrSession(false);
		String name = ms == null ? null : ms.getName();
		return name == null ? "" : name;
	}

	/**
	 * Granted permissions keyed by name. Off the main thread they are fetched from me/permissions
	 * and cached in the "perm_accettati" preference; on it the cached copy is returned.
	 */
	public static JSONObject getPermissions(Context c) {
		// Network calls are not allowed on the main thread; there only the cached copy is
		// returned.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Bundle bd = new Bundle();
			bd.putString("access_token", getAccessToken(null));
			try {
				JSONObject perm = Qapi.parseJson(Qapi.openUrl(c, fbApi.GRAPH_PATH + "me/permissions", "GET", bd), c)
						.getJSONArray("data").getJSONObject(0);
				PreferenceManager.getDefaultSharedPreferences(c).edit().putString("perm_accettati", perm.toString()).commit();
				// On any failure the earlier value is returned unchanged.
				preferences.PERMESSI = perm;
			} catch (Qapi.QapiError e) {
				log.LogE(e.getMessage());
			} catch (JSONException e) {
				log.LogE(e.getMessage());
			} catch (FbError e) {
				log.LogE(e.getMessage());
			}
		}
		return preferences.PERMESSI;
	}

	public static Bundle[] getNewNotifBundle(int n) {
		notif = new Bundle[n];
		return notif;
	}

	public static DbCache SqlitedbOpen() {
		DbCache db = new DbCache(cont);
		db.open();
		return db;
	}

	public static void SqlitedbClose(DbCache db) {
		db.close();
	}

	/**
	 * Takes unix seconds or an ISO-8601 time and gives the local date and time; "" for anything
	 * else.
	 */
	public static String renderTimeStampLocale(String t) {
		Date d = parseTime(t);
		return d == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
	}

	private static Date parseTime(String t) {
		if (t == null || t.equals(""))
			return null;
		// An all-digit string is unix seconds: "60" becomes 60,000 ms.
		if (t.matches("\\d+"))
			return new Date(Long.parseLong(t) * 1000);
		try {
			// A new SimpleDateFormat each call, as instances are not thread-safe; the offset takes
			// the +0000 form.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Adds a tab, after those already there, showing the view contentViewId.
	 */
	public static void setupTab(TabHost th, int contentViewId, String tag, String label) {
		th.addTab(th.newTabSpec(tag).setIndicator(label).setContent(contentViewId));
	}

	/**
	 * Loads an image into the view, at most targetWidth wide. Takes a URL, or the id of a Graph
	 * object, whose picture is then shown.
	 */
	public static void setImageToView(AQuery aq, ImageView iv, String urlOrId, int targetWidth) {
		if (urlOrId == null || urlOrId.equals(""))
			return;
		// Anything not starting with "http" is taken as a Graph object id.
		String url = urlOrId.startsWith("http") ? urlOrId
				: fbApi.GRAPH_PATH + urlOrId + "/picture?access_token=" + getAccessToken(null);
		// Negative layout widths such as MATCH_PARENT (-1) become 0.
		aq.id(iv).image(url, true, true, Math.max(targetWidth, 0), 0);
	}

	/**
	 * As setImageToView, showing preset until the image comes, at the given height to width
	 * ratio (AQuery's).
	 */
	public static void setImageToView(AQuery aq, ImageView iv, String url, int targetWidth, Bitmap preset, float ratio) {
		aq.id(iv).image(url, true, true, Math.max(targetWidth, 0), 0, preset, AQuery.FADE_IN, ratio);
	}

	/**
	 * The URL of the object's picture; type, when given, picks its size.
	 */
	public static String getOriginalPictureUrl(String id, String type) {
		return fbApi.GRAPH_PATH + id + "/picture" + (type == null ? "" : "?type=" + type);
	}

	/**
	 * Shows the Graph date (ISO-8601 or unix seconds) as a date, in the locale's medium form, or
	 * the given locale's.
	 */
	public static String renderDateStampLocale(String date, Locale l) {
		Date d = parseTime(date);
		return d == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, l == null ? Locale.getDefault() : l).format(d);
	}

	/**
	 * Shows the icon at iconUrl at the start of the text view; an empty URL clears it.
	 */
	public static void setIconPost(AQuery aq, final TextView tv, String iconUrl) {
		// Cleared first, so a reused view does not keep the old icon while the new one loads.
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		if (iconUrl == null || iconUrl.equals(""))
			return;
		aq.ajax(iconUrl, Bitmap.class, new AjaxCallback<Bitmap>() {
			@Override
			public void callback(String url, Bitmap bm, AjaxStatus status) {
				if (bm != null)
					tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(tv.getResources(), bm), null, null, null);
			}
		});
	}

	/**
	 * From a photo.php?fbid=F&set=a.A.x link: "foto" F and "album" A; an album.php link gives the
	 * album id as "foto". Missing parts are null.
	 */
	public static Bundle getFotoAndAlbumFromLink(String link) {
		// With no '?', indexOf gives -1 and the whole link is decoded.
		Bundle q = Qapi.decodeUrl(link.substring(link.indexOf('?') + 1));
		Bundle b = new Bundle();
		b.putString("foto", q.getString("fbid"));
		// set=a.123.456 splits to a, 123, 456 and gives album 123; a missing set gives one empty
		// part and a null album.
		String[] set = q.getString("set", "").split("\\.");
		b.putString("album", set.length > 1 && set[0].equals("a") ? set[1] : null);
		return b;
	}

	/**
	 * From a photo.php?pid=P&id=O link: "foto" P and "owner" O.
	 */
	public static Bundle getFotoAndAlbumFromLinkAlternate(String link) {
		Bundle q = Qapi.decodeUrl(link.substring(link.indexOf('?') + 1));
		Bundle b = new Bundle();
		b.putString("foto", q.getString("pid"));
		b.putString("owner", q.getString("id"));
		return b;
	}

	public static boolean isHoneycombAndUp() {
		// 11 is Honeycomb's API level.
		return Build.VERSION.SDK_INT >= 11;
	}

	public static void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
