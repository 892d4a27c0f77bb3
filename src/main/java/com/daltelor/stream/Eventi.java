/*
 * Shows a profile's events in one tab and a second list in another tab that is visible only on the
 * user's own profile. Four eventiadapter instances, one per reply status, are joined into a single
 * list by a MergeAdapter, each section headed by an inflated caption. Event responses come back
 * through eveCallback, which picks the adapter by a substring of the URL; complCallback forwards
 * to compl_adapter, whose list loads only on the first visit to the "com" tab or on refresh. All
 * five adapters share one pending-request counter through setProgress instances, which drives the
 * action bar progress bar.
 */
package com.daltelor.stream;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.merge.MergeAdapter;
import com.daltelor.stream.adapters.compl_adapter;
import com.daltelor.stream.adapters.eventiadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Eventi extends AdsActivity implements TabHost.OnTabChangeListener,
		MenuItem.OnMenuItemClickListener {

	/**
	 * Pending requests across all five adapters; the progress bar hides only when it falls to zero
	 * or below.
	 */
	private int Progress;
	private eventiadapter attAd, decAd, mayAd, notrAd;
	private String UserID, name;
	private Views views;
	private MergeAdapter adapter;
	private ActionBar aBar;
	/**
	 * Defaults to Costanti.PROFILE_TYPE_UNKNOW; only PROFILE_TYPE_USER loads the declined, maybe
	 * and not-replied sections.
	 */
	private int type;
	private TabHost th;
	private compl_adapter compAd;

	public Eventi() {
		super();
		Progress = 0;
	}

	@Override
	protected void onDestroy() {
		attAd.exit();
		decAd.exit();
		mayAd.exit();
		notrAd.exit();
		compAd.exit();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventi);

		Bundle bd = getIntent().getExtras();
		String pkg = getPackageName();
		UserID = bd.getString(pkg + "id");
		name = bd.getString(pkg + "name");
		type = bd.getInt(pkg + "type", Costanti.PROFILE_TYPE_UNKNOW);

		setupActionBar();

		// Views looks up its widgets in field initializers, so it must be built after
		// setContentView.
		views = new Views();
		th = (TabHost) findViewById(android.R.id.tabhost);
		th.setup();
		th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Resources res = getResources();
		Utili.setupTab(th, R.id.fb_eventi_listeventi, "eve",
				res.getString(R.string.fb_eventi));
		Utili.setupTab(th, R.id.fb_eventi_listcompl, "com",
				res.getString(R.string.fb_notif_compleanni));

		// On another user's profile the second tab is hidden and no tab listener is set, so compAd
		// is never loaded by switching tabs.
		if (!UserID.equals(Utili.getMyID())) {
			th.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
		} else {
			th.setOnTabChangedListener(this);
		}

		views.avatar.setImageBitmap(null);
		Utili.setImageToView(new AQuery(this), views.avatar, UserID, views.avatar.getLayoutParams().width);
		views.user.setText(name);

		attAd = new eventiadapter(this, UserID, "events/attending",
				new Bundle(), new setProgress());
		decAd = new eventiadapter(this, UserID, "events/declined",
				new Bundle(), new setProgress());
		mayAd = new eventiadapter(this, UserID, "events/maybe", new Bundle(),
				new setProgress());
		notrAd = new eventiadapter(this, UserID, "events/not_replied",
				new Bundle(), new setProgress());
		compAd = new compl_adapter(this, new setProgress());

		views.LVcom.setAdapter(compAd.complArrayAdapter);
		views.LVcom.setFastScrollEnabled(true);

		// Captions and adapters are added alternately, so each status section appears under its
		// own heading in this order.
		adapter = new MergeAdapter();
		adapter.addView(addSection(res.getString(R.string.fb_eventi_attending)));
		adapter.addAdapter(attAd.evArrayAdapter);
		adapter.addView(addSection(res.getString(R.string.fb_eventi_declined)));
		adapter.addAdapter(decAd.evArrayAdapter);
		adapter.addView(addSection(res.getString(R.string.fb_eventi_maybe)));
		adapter.addAdapter(mayAd.evArrayAdapter);
		adapter.addView(addSection(res.getString(R.string.fb_eventi_notreplied)));
		adapter.addAdapter(notrAd.evArrayAdapter);

		views.LVeve.setAdapter(adapter);
		views.LVeve.setFastScrollEnabled(true);

		scaricaGraps();
		loadAds();
	}

	private void scaricaGraps() {
		// Attending events always load; the other three only for PROFILE_TYPE_USER, e.g. an
		// unknown type fills only the first section.
		attAd.scaricaGraph(UserID + "/events/attending", new Bundle(), -1);
		if (type == Costanti.PROFILE_TYPE_USER) {
			decAd.scaricaGraph(UserID + "/events/declined", new Bundle(), -1);
			mayAd.scaricaGraph(UserID + "/events/maybe", new Bundle(), -1);
			notrAd.scaricaGraph(UserID + "/events/not_replied", new Bundle(), -1);
		}
	}

	private View addSection(String s) {
		TextView view;
		LayoutInflater vi = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (TextView) vi.inflate(R.layout.invitati_caption, null);
		view.setText(s);
		return (view);
	}

	public void complCallback(String url, String response, AjaxStatus status) {
		compAd.complCallback(url, response, status);
	}

	/**
	 * Routes by URL substring; the four paths are distinct, and a URL matching none is ignored.
	 */
	public void eveCallback(String url, String response, AjaxStatus status) {
		if (url.contains("/events/attending"))
			attAd.eveCallback(url, response, status);
		else if (url.contains("/events/declined"))
			decAd.eveCallback(url, response, status);
		else if (url.contains("/events/maybe"))
			mayAd.eveCallback(url, response, status);
		else if (url.contains("/events/not_replied"))
			notrAd.eveCallback(url, response, status);
	}

	private void setupActionBar() {
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});

		aBar.setTitle(getString(R.string.fb_eventi));
		aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) {

			public void performAction(View view) {
				fbApi.mostraPubblicaMessaggio(Eventi.this, Utili.getMyID(),
						Utili.getMyName(), "even", Costanti.PROFILE_TYPE_USER);
			}
		});
	}

	public void onTabChanged(String tabId) {
		// compAd.first stays true until its first load, so only the first visit to the tab
		// triggers a download.
		if (tabId.equals("com") && compAd.first) {
			compAd.scaricaCompleanni(-1);
		}
	}

	private void incProgress() {
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}

	private void decProgress() {
		Progress--;
		if (Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this)
				.setIcon(R.drawable.ic_menu_refresh);
		return true;

	}

	/**
	 * Refresh acts on the visible tab: on "eve" it sets first on all four event adapters and
	 * reloads them, otherwise it reloads compAd.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		if (th.getCurrentTabTag().equals("eve")) {

			attAd.first = true;
			mayAd.first = true;
			decAd.first = true;
			notrAd.first = true;

			scaricaGraps();
		} else {
			compAd.first = true;
			compAd.scaricaCompleanni(-1);
		}
		return false;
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
	 * Field initializers call the activity's findViewById when an instance is created.
	 */
	private class Views {
		private final ImageView avatar = (ImageView) findViewById(R.id.fb_eventi_avatar);
		private final TextView user = (TextView) findViewById(R.id.fb_eventi_user);
		private final MyListViewFix LVeve = (MyListViewFix) findViewById(R.id.fb_eventi_listeventi);
		private final MyListViewFix LVcom = (MyListViewFix) findViewById(R.id.fb_eventi_listcompl);
	}
}
