/*
 * Fetches a user's albums, turns the JSON reply into Album objects, sorts them by update time and
 * shows them in a list with thumbnails, name, description, location, photo count and dates.
 * scaricaAlbums starts the request and the progress bar; albumCallback handles the reply and hands
 * parsing to a background thread. That thread sorts the albums, then adds them to
 * albumArrayAdapter on the UI thread. Tapping a row looks the album up by position and opens it
 * through fbApi.mostraAlbum.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class albumadapter {
	private Activity act;
	private setProgressBar PB;
	/**
	 * True until the first reply with a body arrives: only that reply clears the list, and later
	 * replies append to it. Callers can set it back to true to force a fresh list.
	 */
	public Boolean first = true;
	/**
	 * The list backing this adapter is built here and filled only from the UI-thread runnable in
	 * setAlbums.
	 */
	public ArrayAdapter<Album> albumArrayAdapter;

	public albumadapter(Activity act, setProgressBar PB) {
		super();
		this.act = act;
		this.PB = PB;
		albumArrayAdapter = new AlbumAdapter(act, R.layout.album_list, new ArrayList<Album>());
	}

	/**
	 * The progress bar started here is stopped at the top of albumCallback, whether or not the
	 * reply has a body.
	 */
	public void scaricaAlbums(final String ID) {
		Bundle bu = new Bundle();
		bu.putString("limit", "10000");
		log.LogI("Start request " + ID + "/albums");
		PB.onStart();
		// The method is named as a string, so renaming albumCallback without changing this
		// argument breaks the link between them.
		Qapi.getAlbums(act, ID, bu, "albumCallback");
	}

	public void albumCallback(String url, String response, AjaxStatus status) {
		PB.onComplete();
		if (response != null) {
			JSONObject obj_albums;
			log.LogD("Durata albums: " + String.valueOf(status.getDuration()));
			try {
				// A parse failure or an FbError stops the progress bar but leaves the list as it
				// is, without clearing or adding anything.
				obj_albums = Qapi.parseJson(response, act);
			} catch (FbError e) {
				e.printStackTrace();
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			if (first) {
				albumArrayAdapter.clear();
			}
			first = false;
			// Parsing and sorting run off the UI thread, so a long album list does not block the
			// screen.
			new Thread(new setAlbums(obj_albums)).start();
		} else {
			Qapi.mostraToastErrorePost(act, status);
		}
	}

	public void exit() {
		albumArrayAdapter.clear();
	}

	private class compByUpdate implements Comparator<Album> {

		@Override
		public int compare(Album object1, Album object2) {
			// The arguments are swapped, so a larger up_time comes first and the newest albums
			// lead. The order is by case-insensitive text, so it is only chronological for
			// timestamps whose text sorts in time order.
			return (object2.up_time.compareToIgnoreCase(object1.up_time));
		}
	}

	private class setAlbums implements Runnable {
		private Album[] ListaAlbums = null;
		private JSONObject jo = null;

		public setAlbums(JSONObject jo) {
			this.jo = jo;
		}

		@Override
		public void run() {
			try {
				ListaAlbums = getAlbums(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Drops the reference to the JSON so it can be collected while the UI update is still
			// pending.
			jo = null;
			if (ListaAlbums != null) {
				int n = ListaAlbums.length;
				Arrays.sort(ListaAlbums, 0, n, new compByUpdate());
			}
			// The adapter's list is changed only on the UI thread, because the ListView observes
			// it.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ListaAlbums != null) {
						int n = ListaAlbums.length;
						for (int i = 0; i < n; i++) {
							// Albums whose "count" is missing get "" from optString and are
							// skipped, so they are never shown.
							if (!ListaAlbums[i].count.equals("")) {
								albumArrayAdapter.add(ListaAlbums[i]);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Returns null when "data" is absent. A missing "from" object makes getJSONObject throw
	 * instead, which run catches, so no albums from that reply are added.
	 */
	private Album[] getAlbums(JSONObject obj) throws JSONException {
		JSONArray fr;
		try {
			fr = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		int n = fr.length();
		Album[] albums = new Album[n];
		JSONObject JO;
		for (int i = 0; i < n; i++) {
			JO = fr.getJSONObject(i);
			albums[i] = new Album();
			albums[i].id = JO.optString("id");
			albums[i].fromName = JO.getJSONObject("from").optString("name");
			albums[i].fromid = JO.getJSONObject("from").optString("id");
			albums[i].name = JO.optString("name");
			albums[i].description = JO.optString("description");
			albums[i].location = JO.optString("location");
			albums[i].count = JO.optString("count");
			albums[i].cr_time = JO.optString("created_time");
			albums[i].up_time = JO.optString("updated_time");
		}
		return albums;
	}

	private class Album {
		private String id, fromName, fromid, name, description, location, count, cr_time, up_time;

		private Album() {
			super();
		}
	}

	private class AlbumAdapter extends ArrayAdapter<Album> implements View.OnClickListener {
		private int resource, ImgWidth;
		private LayoutInflater inflater;
		private Context context;
		private AQuery listAq;

		public AlbumAdapter(Activity context, int resourceId, List<Album> objects) {
			super(context, resourceId, objects);
			resource = resourceId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			listAq = new AQuery(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumView viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new AlbumView();
				viewHolder.ImgView = (ImageView) convertView.findViewById(R.id.fb_album_pict);
				// Taken from the first row that is inflated and reused for every row, so all
				// thumbnails are requested at the width the layout declares.
				ImgWidth = viewHolder.ImgView.getLayoutParams().width;
				viewHolder.NameView = (TextView) convertView.findViewById(R.id.fb_album_name);
				viewHolder.DescrView = (TextView) convertView.findViewById(R.id.fb_album_descr);
				viewHolder.LocView = (TextView) convertView.findViewById(R.id.fb_album_loc);
				viewHolder.CountView = (TextView) convertView.findViewById(R.id.fb_album_count);
				viewHolder.TimeView = (TextView) convertView.findViewById(R.id.fb_album_time);
				viewHolder.UpdView = (TextView) convertView.findViewById(R.id.fb_album_updtime);
				convertView.setOnClickListener(this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AlbumView) convertView.getTag();
			}
			// Stores the row position where onClick can read it back, because recycled rows change
			// position.
			convertView.setContentDescription(String.valueOf(position));
			Album item = getItem(position);
			AQuery aq = listAq.recycle(convertView);
			Utili.setImageToView(aq, viewHolder.ImgView, item.id, ImgWidth);
			viewHolder.NameView.setText(item.name);
			if (!item.description.equals("")) {
				viewHolder.DescrView.setText(item.description);
				viewHolder.DescrView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.DescrView.setVisibility(View.GONE);
			}
			viewHolder.LocView.setText(item.location);
			if (!item.location.equals("")) {
				viewHolder.LocView.setText(context.getString(R.string.fb_location) + ": " + item.location);
				viewHolder.LocView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.LocView.setVisibility(View.GONE);
			}
			viewHolder.CountView.setText(context.getString(R.string.fb_photo_count) + ": " + item.count);
			viewHolder.TimeView.setText(context.getString(R.string.fb_album_created) + " " + Utili.renderDateStampLocale(item.cr_time, null));
			viewHolder.UpdView.setText(context.getString(R.string.fb_album_updated) + " " + Utili.renderDateStampLocale(item.up_time, null));
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Only a click on a row whose root view has the id fb_album_RLay opens the album; any
			// other id is ignored.
			Album pi = getItem(Integer.parseInt(v.getContentDescription().toString()));
			switch (v.getId()) {
			case R.id.fb_album_RLay:
				fbApi.mostraAlbum(context, pi.id, pi.fromName, pi.fromid, pi.name, pi.description, pi.location, pi.cr_time);
				break;
			}
		}

		private class AlbumView {
			private TextView NameView, DescrView, LocView, CountView, TimeView, UpdView;
			private ImageView ImgView;
		}
	}
}
