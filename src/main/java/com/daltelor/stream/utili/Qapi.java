package com.daltelor.stream.utili;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graph API helpers: blocking requests for worker threads, the parsing of their answers, and
 * AQuery requests whose answer goes to the activity's public method named by the callback
 * argument, as (String url, String response, AjaxStatus status); response is null on failure.
 */
public class Qapi {

	/**
	 * A request that could not be carried out; getStatus gives it in AQuery's terms.
	 */
	public static class QapiError extends Exception {
		private static final long serialVersionUID = 1L;
		private AjaxStatus status;

		public QapiError(String message) {
			super(message);
			// The message is wrapped as a NETWORK_ERROR status, so callers can treat it like a
			// failed AQuery call.
			status = new AjaxStatus(AjaxStatus.NETWORK_ERROR, message);
		}

		public String getErrorMessage() {
			return getMessage();
		}

		public AjaxStatus getStatus() {
			return status;
		}
	}

	/**
	 * Sends params as the query string of a GET, or as the urlencoded body of any other method.
	 * The body is returned whatever the HTTP status, so a Graph error comes back as its JSON; only
	 * a transport failure throws.
	 */
	public static String openUrl(Context c, String url, String method, Bundle params) throws QapiError {
		try {
			String query = encodeUrl(params);
			// Only a GET puts the query in the url. It is joined with & when the url already has a
			// query.
			if (method.equals("GET") && query.length() > 0)
				url += (url.contains("?") ? "&" : "?") + query;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (!method.equals("GET")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			// From status 400 up the error stream is read, so a Graph error's JSON is returned
			// rather than thrown.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// in may be null when there is no body, and the result is then empty.
			while (in != null && (n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			Utili.closeStream(in);
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (IOException e) {
			// String.valueOf turns a null message into "null".
			throw new QapiError(String.valueOf(e.getMessage()));
		}
	}

	public static String encodeUrl(Bundle b) {
		return FbDialog.encodeUrl(b);
	}

	/**
	 * Splits key=value pairs joined by &, URL-decoded; null gives an empty Bundle.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			for (String pair : s.split("&")) {
				// The limit of 2 keeps any = inside the value: "a=b=c" gives a → "b=c". Pairs
				// without = are dropped.
				String[] v = pair.split("=", 2);
				if (v.length == 2) {
					try {
						params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return params;
	}

	/**
	 * The bare body "true" becomes {"value":true}; "false", a Graph error object and a REST error
	 * all throw FbError with the server's message and code.
	 */
	public static JSONObject parseJson(String response, Context c) throws JSONException, FbError {
		// "false" and "true" are checked before parsing because neither is a JSON object.
		if (response.equals("false"))
			throw new FbError("request failed");
		if (response.equals("true"))
			response = "{\"value\":true}";
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FbError(error.optString("message"), error.optInt("code"));
		}
		// REST errors come as top-level error_code and error_msg rather than an error object.
		if (json.has("error_code"))
			throw new FbError(json.optString("error_msg"), json.optInt("error_code"));
		return json;
	}

	/**
	 * GET of a Graph path with the user's token added to params.
	 */
	private static void get(Activity a, String path, Bundle p, String cb) {
		// Works on a copy, so the caller's Bundle does not get the token.
		Bundle params = new Bundle(p);
		params.putString("access_token", Utili.getAccessToken(null));
		// A "?" is always added after the path, so the path must not carry its own query.
		new AQuery(a).ajax(fbApi.GRAPH_PATH + path + "?" + encodeUrl(params), String.class, a, cb);
	}

	/**
	 * POST to a Graph path with the token of toId.
	 */
	private static void post(Activity a, String toId, String path, String message, String cb) {
		Map<String, Object> params = new HashMap<String, Object>();
		// toId chooses which token is sent; inviaCommento passes null.
		params.put("access_token", Utili.getAccessToken(toId));
		params.put("message", message);
		post(a, fbApi.GRAPH_PATH + path, params, cb);
	}

	public static void post(Activity a, String url, Map<String, Object> params, String cb) {
		new AQuery(a).ajax(url, params, String.class, a, cb);
	}

	/**
	 * The object's comments with unix times, as {"comments":{"data":[...]}}.
	 */
	public static void getComments(Activity a, String id, int limit, Bundle p, String cb) {
		Bundle params = new Bundle(p);
		// For example, limit 25 gives fields=comments.limit(25).
		params.putString("fields", "comments.limit(" + limit + ")");
		// "U" asks for unix times.
		params.putString("date_format", "U");
		get(a, id, params, cb);
	}

	public static void getPhotos(Activity a, String id, Bundle p, String cb) {
		get(a, id + "/photos", p, cb);
	}

	/**
	 * A group's photos, through FQL: object_id, src, position and link of each.
	 */
	public static void getGroupPhotos(Activity a, String groupId, Bundle p, String cb) {
		Bundle params = new Bundle(p);
		// groupId goes through fqlValue, so a quote in it cannot end the FQL string.
		params.putString("q", "SELECT object_id,src,position,link FROM photo WHERE owner=" + fqlValue(groupId));
		get(a, "fql", params, cb);
	}

	public static void getAlbums(Activity a, String id, Bundle p, String cb) {
		get(a, id + "/albums", p, cb);
	}

	/**
	 * graph is the path, such as id/videos or id/videos/uploaded; the callback's url holds it.
	 */
	public static void getVideos(Activity a, String graph, Bundle p, String cb) {
		get(a, graph, p, cb);
	}

	/**
	 * The answer's data holds the user when id is a friend, and is empty otherwise.
	 */
	public static void sonoAmici(Activity a, String id, String cb) {
		get(a, "me/friends/" + id, new Bundle(), cb);
	}

	/**
	 * graph is the path, such as uid/events/attending or search; the callback's url holds it.
	 */
	public static void getEvents(Activity a, String graph, Bundle p, String cb) {
		get(a, graph, p, cb);
	}

	/**
	 * The friends who give a birthday, through FQL: uid, name, birthday_date and pic_square.
	 */
	public static void getCompleanni(Activity a, Bundle p, String cb) {
		Bundle params = new Bundle();
		params.putString("q", "SELECT uid,name,birthday_date,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())"
				+ " AND birthday_date != '' ORDER BY birthday_date LIMIT " + Integer.parseInt(p.getString("limit", "10000")));
		get(a, "fql", params, cb);
	}

	public static void getNotes(Activity a, String id, Bundle p, String cb) {
		get(a, id + "/notes", p, cb);
	}

	/**
	 * A value for an FQL query: quoted, with its quotes and backslashes escaped.
	 */
	private static String fqlValue(String v) {
		// Backslashes are escaped first; otherwise the backslash added before each quote would be
		// doubled. Example: a'b\c becomes 'a\'b\\c'.
		return "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/** Threads of the inbox on each page. */
	private static final int THREADS = 10;

	/**
	 * One page of the folder's threads, newest first, through an FQL multiquery: "threads" and
	 * "ids", the name and picture of their recipients. next holds until, the newest updated_time
	 * of the page, from the last answer's paging.next; nothing for the first page.
	 */
	public static void getMessageThreads(Activity a, int folder, Bundle next, String cb) {
		Bundle p = new Bundle();
		p.putString("q", "{\"threads\":\"SELECT thread_id,unread,unseen,snippet_author,object_id,recipients,subject,snippet,updated_time FROM thread"
				+ " WHERE folder_id = " + folder + (next.containsKey("until") ? " AND updated_time <= " + Long.parseLong(next.getString("until")) : "")
				+ " ORDER BY updated_time DESC LIMIT " + THREADS
				+ "\",\"ids\":\"SELECT id,name,pic_square FROM profile WHERE id IN (SELECT recipients FROM #threads)\"}");
		get(a, "fql", p, cb);
	}

	/**
	 * The messages of a thread, oldest first, through an FQL multiquery: "messages" and "ids", the
	 * name and picture of everyone in the thread.
	 */
	public static void getMessages(Activity a, String threadId, String cb) {
		Bundle p = new Bundle();
		// threadId goes through fqlValue in both queries.
		p.putString("q", "{\"messages\":\"SELECT message_id,author_id,body,created_time FROM message WHERE thread_id = " + fqlValue(threadId)
				+ " ORDER BY created_time\",\"ids\":\"SELECT id,name,pic_square FROM profile WHERE id IN"
				+ " (SELECT recipients FROM thread WHERE thread_id = " + fqlValue(threadId) + ")\"}");
		get(a, "fql", p, cb);
	}

	public static void getCheckins(Activity a, String id, Bundle p, String cb) {
		get(a, id + "/checkins", p, cb);
	}

	/**
	 * Graph search with p's parameters, such as type=place, center and distance.
	 */
	public static void search(Activity a, Bundle p, String cb) {
		get(a, "search", p, cb);
	}

	public static void inviaFeed(Activity a, String toId, String message, String cb) {
		post(a, toId, toId + "/feed", message, cb);
	}

	public static void inviaCommento(Activity a, String objectId, String message, String cb) {
		post(a, null, objectId + "/comments", message, cb);
	}

	public static void mostraToastErrorePost(Activity a, AjaxStatus status) {
		mostraToastErrorePost(a, R.string.err_connessione, status);
	}

	/**
	 * Shows the string resource, whose %s gets the failed request's message.
	 */
	public static void mostraToastErrorePost(Activity a, int stringRes, AjaxStatus status) {
		// A null status leaves the %s empty.
		String text = String.format(a.getString(stringRes), status == null ? "" : status.getMessage());
		Toast.makeText(a, text, Toast.LENGTH_LONG).show();
	}
}
