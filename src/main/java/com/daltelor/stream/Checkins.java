/*
 * Shows the check-ins of the profile whose ID comes in the intent extras, in a list view backed by
 * the inner checkinsAdapter. onCreate builds that adapter, binds its ArrayAdapter to the list and
 * asks Qapi for check-ins, passing the name of the public checkCallback method, which hands the
 * response straight to the adapter. The adapter parses the JSON on a worker thread and adds the
 * items back on the UI thread. A shared counter, driven through setProgress, keeps the action bar
 * progress bar shown while requests are pending. The refresh menu item sets first so the next
 * response replaces the list instead of appending to it.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.object.CheckinOb;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkins extends AdsActivity implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener {

	/**
	 * Number of requests still pending; the action bar progress bar stays visible while it is
	 * above zero.
	 */
	private int Progress;
	private String ID;
	private MyListViewFix LVch;
	private ActionBar aBar;
	private checkinsAdapter chAd;

	public Checkins() {
		super();
		Progress = 0;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.checkins);

		Bundle bd = getIntent().getExtras();
		String pkg = getPackageName();

		// The key is the package name with "id" appended directly, e.g. "com.daltelor.stream"
		// gives "com.daltelor.streamid".
		ID = bd.getString(pkg + "id");

		setupActionBar();

		LVch = (MyListViewFix) findViewById(R.id.fb_checkins_lv);
		chAd = new checkinsAdapter(ID, Checkins.this, new setProgress());
		LVch.setAdapter(chAd.checkinsArrayAdapter);
		LVch.setFastScrollEnabled(true);
		
		// -1 asks for the default limit, which scaricaCheckins turns into 10000.
		chAd.scaricaCheckins(-1);
		loadAds();
	}

	/**
	 * Public so it can be reached by the name passed to Qapi; it only delegates to the adapter.
	 */
	public void checkCallback(String url, String response, AjaxStatus status) {
		chAd.checkCallback(url, response, status);
	}

	private void setupActionBar() {
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});

		aBar.addAction(new Utili.setAction(R.drawable.ab_checkin) {
			@Override
			public void performAction(View view) {
				startActivity(new Intent(Checkins.this, Pubb_checkin.class));
			}
		});

		aBar.setTitle(getString(R.string.fb_checkins));
	}

	private void incProgress() {
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}

	/**
	 * The bar is hidden only when the count drops to zero or below, so overlapping requests keep
	 * it shown: two starts give 2, one completion gives 1 and the bar stays visible.
	 */
	private void decProgress() {
		Progress--;
		if (Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		chAd.exit();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this)
				.setIcon(R.drawable.ic_menu_refresh);
		return true;

	}

	public void onClick(View v) {

	}

	private class setProgress implements setProgressBar {

		public void onStart() {
			incProgress();
		}

		public void onComplete() {
			decProgress();
		}

	}

	/**
	 * With first set, the next parsed response clears the list before new items arrive, so a
	 * refresh replaces rather than duplicates.
	 */
	public boolean onMenuItemClick(MenuItem item) {

		chAd.first = true;
		chAd.scaricaCheckins(-1);

		return false;

	}

	/**
	 * Holds the request state (profile ID, limit, first flag) together with the ArrayAdapter the
	 * list view displays.
	 */
	private class checkinsAdapter {
		private setProgressBar PB;
		private int Limit;
		public ArrayAdapter<CheckinOb> checkinsArrayAdapter;
		/**
		 * True until a response has been parsed; the list is cleared only while it is true.
		 */
		public Boolean first = true;
		private Activity act;
		private String ID;

		public checkinsAdapter(String ID, Activity act, setProgressBar pb) {
			this.act = act;
			PB = pb;
			checkinsArrayAdapter = new CheckinsAdapter(this.act,
					R.layout.compl_list, new ArrayList<CheckinOb>());
			this.ID = ID;
		}

		public void scaricaCheckins(int Limit) {
			log.LogI("Start request checkins");
			// Each onStart here is matched by one onComplete in checkCallback, which keeps the
			// progress counter balanced.
			PB.onStart();
			this.Limit = Limit;
			if (this.Limit == -1)
				this.Limit = 10000;
			Bundle bu = new Bundle();
			bu.putString("limit", String.valueOf(this.Limit));
			Qapi.getCheckins(act, ID, bu, "checkCallback");
		}

		public void checkCallback(String url, String response, AjaxStatus status) {
			// Called before any check, so a null response or a parse failure still decrements the
			// counter.
			PB.onComplete();
			if (response != null) {
				log.LogD("Durata checkins: "
						+ String.valueOf(status.getDuration()));

				JSONObject obj_comm = null;

				// On a JSON or FbError failure the method returns before touching the list, so old
				// items and the first flag stay as they were.
				try {
					obj_comm = Qapi.parseJson(response, act);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				} catch (FbError e) {
					e.printStackTrace();
					return;
				}

				if (first)
					checkinsArrayAdapter.clear();
				first = false;
				// Building the CheckinOb items runs off this thread; the finished items are posted
				// back by setCheckins.
				new Thread(new setCheckins(obj_comm)).start();
			} else {
				Qapi.mostraToastErrorePost(act, R.string.err_connessione, status);
			}
		}

		public void exit() {
			checkinsArrayAdapter.clear();
		}

		private class setCheckins implements Runnable {
			private JSONObject obj_check = null;
			private int n = -1;

			public setCheckins(JSONObject obj) {
				obj_check = obj;
			}

			public void run() {
				JSONArray arr_check = null;

				try {
					arr_check = obj_check.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				if (arr_check != null)
					n = arr_check.length();
				// Sized to the "data" array; an entry whose JSON fails stays null and is skipped
				// when adding.
				final CheckinOb items[] = new CheckinOb[n];

				for (int i = 0; i < n; i++) {
					try {
						JSONObject JO = arr_check.getJSONObject(i);
						items[i] = new CheckinOb(JO);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// An empty "data" array posts nothing to the UI thread.
				if (n > 0) {
					// The adds go through runOnUiThread because the ArrayAdapter is bound to the
					// list view.
					act.runOnUiThread(new Runnable() {
						public void run() {

							for (int i = 0; i < n; i++) {
								if (items[i] != null)
									checkinsArrayAdapter.add(items[i]);
							}
						}
					});
				}
			}
		}

		/**
		 * Row view holder, stored as the row's tag so findViewById runs only when a row is first
		 * inflated.
		 */
		private class ChView {
			private LinearLayout LayView;
			private TextView NameView, DateView;
			private ImageView AvatarView;
		}

		public class CheckinsAdapter extends ArrayAdapter<CheckinOb> implements
				View.OnClickListener {
			private LayoutInflater inflater;
			private int resource;
			private Activity context;

			public CheckinsAdapter(Activity context, int resource,
					List<CheckinOb> objects) {
				super(context, resource, objects);
				this.resource = resource;
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.context = context;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ChView viewHolder = null;

				// Listeners are set only on newly inflated rows; the adapter itself is the
				// listener, so recycled rows keep them.
				if (convertView == null) {
					convertView = inflater.inflate(resource, null);

					viewHolder = new ChView();
					viewHolder.LayView = ((LinearLayout) convertView
							.findViewById(R.id.fb_compl_lay));
					viewHolder.AvatarView = ((ImageView) convertView
							.findViewById(R.id.fb_compl_img));
					viewHolder.NameView = ((TextView) convertView
							.findViewById(R.id.fb_compl_name));
					viewHolder.DateView = ((TextView) convertView
							.findViewById(R.id.fb_compl_date));

					viewHolder.AvatarView.setOnClickListener(this);
					viewHolder.NameView.setOnClickListener(this);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ChView) convertView.getTag();
				}

				// Tags are reset on every bind because a recycled row may now show another
				// position; onClick reads them back.
				viewHolder.NameView.setTag(position);
				viewHolder.AvatarView.setTag(position);

				CheckinOb item = getItem(position);

				viewHolder.AvatarView.setBackgroundResource(R.drawable.ic_lv_checkin);
				viewHolder.NameView.setText(item.place.name);
				viewHolder.DateView.setText(item.created_time);
				viewHolder.LayView.setVisibility(View.VISIBLE);

				return convertView;
			}

			public void onClick(View v) {
				// The clicked view's tag gives the position, and the check-in's JSON object is
				// passed to fbApi.mostraCheckin.
				CheckinOb ch = getItem((Integer) v.getTag());
				fbApi.mostraCheckin(context, ch.jsobj);
			}
		}
	}
}
