/*
 * Loads pages of posts from an edge of a Graph object into an ArrayAdapter of Posts, behind an
 * endless adapter. cacheInBackground fetches and parses a page on a worker thread into ListaPost
 * and swaps params for the next page's query; appendCachedData then adds those posts on the UI
 * thread. While first is set, a fetched page is written to cacheFile and replaces the rows, which
 * lets caricaPostsLocalmente show the saved page until the fresh one comes.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.MyEndlessAdapter;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged Graph API list of posts (a news feed or a wall) in an ArrayAdapter, wrapped in an endless
 * adapter that fetches the next page when the list end is reached. The first page is also kept
 * in a private file, so that it can be shown at once next time.
 */
public class postadapter {
	private Activity act;
	private setProgressBar PB;
	/**
	 * Read on the worker thread in cacheInBackground, cleared on the UI thread in
	 * appendCachedData.
	 */
	public Boolean first = true;
	/**
	 * The query of the next request; after each page it becomes the paging.next query, so later
	 * pages use whatever that query holds.
	 */
	private Bundle params;
	private String id;
	private String graph;
	private String cacheFile;
	public ArrayAdapter<Posts> postArrayAdapter;
	public MyEndlessAdapter endLess;
	/**
	 * Handed from cacheInBackground to appendCachedData; null marks a fetch that failed.
	 */
	private Posts[] ListaPost;

	public postadapter(Activity act, String id, String graph, setProgressBar pb, Bundle params) {
		this.act = act;
		this.PB = pb;
		this.id = id;
		// id "me" and graph "home" give the path me/home and the file posts_me_home.
		this.graph = id + "/" + graph;
		cacheFile = "posts_" + id + "_" + graph;
		postArrayAdapter = new PostAdapter(act);
		setParams(params, 25);
		endLess = new listAdapter(postArrayAdapter);
	}

	/**
	 * Changes and keeps the caller's bundle itself; the token is the session profile's for id, or
	 * the user's.
	 */
	private void setParams(Bundle params, int limit) {
		params.putString("limit", String.valueOf(limit));
		params.putString("access_token", Utili.getAccessToken(id));
		params.putString("date_format", "U");
		this.params = params;
	}

	/**
	 * Starts again from the first page with the given params.
	 */
	public void aggiornaPosts(Bundle params, int limit) {
		// Set first so the next page replaces the rows and the saved file; restartAppending and
		// the notify let the list fetch the first page again.
		first = true;
		log.LogI("Start request " + graph);
		setParams(params, limit);
		endLess.restartAppending();
		postArrayAdapter.clear();
		endLess.notifyDataSetChanged();
	}

	/**
	 * Shows the first page saved by the last fetch, if any, and fetches the fresh one at once,
	 * which then takes its place.
	 */
	public void caricaPostsLocalmente() {
		// An IOException from FileIO.read is taken as no saved page.
		try {
			for (Posts p : getPosts(new JSONObject(FileIO.read(act, cacheFile))))
				postArrayAdapter.add(p);
		} catch (IOException e) {
			log.LogI("no cached posts for " + graph);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// first is still set, so this fetch clears the saved rows before adding the fresh page.
		endLess.appendInBackground();
	}

	public void exit() {
		endLess.stopAppending();
		postArrayAdapter.clear();
	}

	/**
	 * One post, with each field as fbApi.mostraPost takes it; no field is null.
	 */
	public static class Posts {
		public String id, from, to = "", fromId, message, story, picture, link, objectId, source, name, caption, description,
				data, like = "", comm = "", type, icon;
		public boolean haAllegato;
	}

	private Posts[] getPosts(JSONObject jobj) throws JSONException {
		JSONArray data = jobj.optJSONArray("data");
		int n = data != null ? data.length() : 0;
		Posts[] lista = new Posts[n];
		for (int i = 0; i < n; i++) {
			JSONObject JO = data.getJSONObject(i);
			Posts p = lista[i] = new Posts();
			p.id = JO.optString("id");
			JSONObject from = JO.optJSONObject("from");
			p.from = from != null ? from.optString("name") : "";
			p.fromId = from != null ? from.optString("id") : "";
			JSONObject to = JO.optJSONObject("to");
			JSONArray da = to != null ? to.optJSONArray("data") : null;
			// Each recipient adds " > name": Ann and Bob give " > Ann > Bob", shown after the
			// author.
			for (int j = 0; da != null && j < da.length(); j++)
				p.to += " > " + da.getJSONObject(j).optString("name");
			p.message = JO.optString("message");
			p.story = JO.optString("story");
			p.picture = JO.optString("picture");
			p.link = JO.optString("link");
			p.objectId = JO.optString("object_id");
			p.source = JO.optString("source");
			p.name = JO.optString("name");
			p.caption = JO.optString("caption");
			p.description = JO.optString("description");
			// True if any of the five attachment fields is non-empty, since only then is the
			// joined string non-empty.
			p.haAllegato = !"".equals(p.picture + p.link + p.name + p.caption + p.description);
			JSONObject lik = JO.optJSONObject("likes");
			int m = lik != null ? lik.optInt("count") : 0;
			// One like uses fb_persona, more format fb_persone with the count, none keeps it
			// empty.
			if (m == 1)
				p.like = " " + act.getString(R.string.fb_persona);
			else if (m > 1)
				p.like = " " + String.format(act.getString(R.string.fb_persone), m);
			JSONObject com = JO.optJSONObject("comments");
			if (com != null) {
				m = com.optInt("count");
				// Any count but 1, zero included, takes fb_commenti.
				p.comm = m + " " + act.getString(m != 1 ? R.string.fb_commenti : R.string.fb_commento);
			}
			p.data = JO.optString("created_time");
			p.type = JO.optString("type");
			p.icon = JO.optString("icon");
		}
		return lista;
	}

	private class PostAdapter extends ArrayAdapter<Posts> implements OnClickListener {
		private AQuery listAq;

		public PostAdapter(Activity context) {
			super(context, R.layout.post_sing_list, new ArrayList<Posts>());
			listAq = new AQuery(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = act.getLayoutInflater().inflate(R.layout.post_sing_list, parent, false);
				// Listener set once per inflated row; the tag is reset on every bind because rows
				// are reused for other positions.
				convertView.setOnClickListener(this);
			}
			convertView.setTag(position);
			Posts p = getItem(position);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.fbAvatar);
			// Cleared so a reused row does not show the previous author while the new picture
			// loads.
			avatar.setImageBitmap(null);
			Utili.setImageToView(listAq.recycle(convertView), avatar, p.fromId, avatar.getLayoutParams().width);
			setText(convertView, R.id.fbFromTo, p.story.equals("") ? p.from + p.to : p.story);
			setText(convertView, R.id.fbMess, p.message);
			setText(convertView, R.id.fbName, p.name);
			setText(convertView, R.id.fbDate, Utili.renderTimeStampLocale(p.data));
			setText(convertView, R.id.fbLike, p.like);
			setText(convertView, R.id.fbComm, p.comm);
			return convertView;
		}

		private void setText(View row, int viewId, String text) {
			TextView tv = (TextView) row.findViewById(viewId);
			tv.setText(text);
			// Empty strings hide the view, so every field shown here must not be null.
			tv.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			int n = (Integer) v.getTag();
			// A row may hold a position past a cleared list.
			if (n < getCount()) {
				Posts p = getItem(n);
				fbApi.mostraPost(act, p.id, p.from, p.to, p.fromId, p.message, p.haAllegato, p.picture, p.link, p.objectId,
						p.source, p.name, p.caption, p.description, p.data, p.like, p.comm, p.type, p.icon, p.story);
			}
		}
	}

	private class listAdapter extends MyEndlessAdapter {
		public listAdapter(ArrayAdapter<Posts> wrapped) {
			super(wrapped, true);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			return act.getLayoutInflater().inflate(R.layout.endrow, parent, false);
		}

		/**
		 * Fetches one page; the query string of paging.next becomes the params of the next one.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean more = false;
			ListaPost = null;
			try {
				String response = Qapi.openUrl(act, fbApi.GRAPH_PATH + graph, "GET", params);
				JSONObject jobj = Qapi.parseJson(response, act);
				ListaPost = getPosts(jobj);
				if (first)
					FileIO.stringToFile(act, response, cacheFile);
				String next = jobj.has("paging") ? jobj.getJSONObject("paging").optString("next") : "";
				// Without a paging.next query more stays false, meaning no further page.
				if (next.indexOf("?") != -1) {
					params = Qapi.decodeUrl(next.substring(next.indexOf("?") + 1));
					more = true;
				}
			} catch (final Qapi.QapiError e) {
				// This runs on a worker thread, so the toast is posted to the UI thread, and the
				// false result reports no more pages.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Qapi.mostraToastErrorePost(act, e.getStatus());
					}
				});
			} catch (FbError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return more;
		}

		/**
		 * A failed fetch leaves the shown posts, the cached ones included, in place.
		 */
		@Override
		protected void appendCachedData() {
			if (ListaPost == null)
				return;
			// The first page replaces the rows, the saved ones included; later pages append.
			if (first)
				postArrayAdapter.clear();
			first = false;
			for (Posts p : ListaPost)
				postArrayAdapter.add(p);
		}

		@Override
		protected void beforeCacheInBackground() {
			PB.onStart();
		}

		@Override
		protected void afterAppendChachedData() {
			PB.onComplete();
		}
	}
}
