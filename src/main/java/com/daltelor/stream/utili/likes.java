package com.daltelor.stream.utili;

import com.daltelor.stream.Utili;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches who likes an object on a thread of its own and tells the listener, on that thread;
 * onFinish comes last, once, whatever happened.
 */
public class likes {

	public static class like {
		/** Likers, the user included. */
		public int count;
		/** Names and ids of the likers, in the same order. */
		public String[] names;
		public String[] ids;
		public boolean Ilike;
	}

	public interface likeListener {
		void onComplete(likes.like l);

		void onMalformedURLException(MalformedURLException e);

		void onIOException(IOException e);

		void onFinish();
	}

	/**
	 * Returns at once. The listener is called on the "ThLikes" thread, not the UI thread, so views
	 * must not be touched from it directly.
	 */
	public likes(final String objectId, final likeListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only one page of up to 10000 likers is read; count is the number in that
					// answer.
					InputStream in = new URL(fbApi.GRAPH_PATH + objectId + "/likes?limit=10000&access_token="
							+ URLEncoder.encode(String.valueOf(Utili.getAccessToken(null)), "UTF-8")).openStream();
					JSONArray data = new JSONObject(FileIO.streamToString(in)).getJSONArray("data");
					like l = new like();
					l.count = data.length();
					l.names = new String[l.count];
					l.ids = new String[l.count];
					for (int i = 0; i < l.count; i++) {
						l.ids[i] = data.getJSONObject(i).optString("id");
						l.names[i] = data.getJSONObject(i).optString("name");
						// Set when any liker's id equals the user's id; a null id from getMyID
						// never matches.
						l.Ilike |= l.ids[i].equals(Utili.getMyID());
					}
					listener.onComplete(l);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (JSONException e) {
					// A malformed answer is only logged, so the listener gets neither onComplete
					// nor an error call, just onFinish.
					log.LogE("likes: " + e.getMessage());
				} finally {
					listener.onFinish();
				}
			}
		}, "ThLikes").start();
	}
}
