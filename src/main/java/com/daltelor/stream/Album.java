/*
 * Shows one photo album in three tabs: a photo grid, an info list and a comment list. It also lets
 * the user post a comment or share the album. The album data first comes from intent extras, and a
 * worker thread then refreshes the name, link and owner from the graph endpoint. Each tab has its
 * own adapter, which loads its data and reports start and end through setProgress into one shared
 * counter that drives the action bar spinner. The public callback methods pass asynchronous
 * replies back to those adapters, and the refresh menu reloads only the visible tab.
 */
package com.daltelor.stream;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.adapters.commadapter;
import com.daltelor.stream.adapters.fotoadapter;
import com.daltelor.stream.adapters.infoadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Album extends AdsActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener
{
	/**
	 * Album data, filled from the extras in onCreate and partly overwritten by the worker thread
	 * in scaricaInfo; link and cover stay null until that fetch succeeds.
	 */
	private album		alb;

	private TabHost		th;

	/**
	 * Number of adapter loads in flight; the spinner stays visible while this is above zero.
	 */
	private int			Progress	= 0;

	private fotoadapter	fotoAd;
	private infoadapter	infoAd;
	private commadapter	commAd;

	private ActionBar	aBar;
	/**
	 * Copy of the album ID used by the background fetch and by the comment post.
	 */
	private String		ID;

	/**
	 * Given to each adapter so that the start and end of every load go through the shared counter.
	 */
	private class setProgress implements setProgressBar
	{
		public void onStart()
		{
			incProgress();
		}

		public void onComplete()
		{
			decProgress();
		}
	};

	/**
	 * The field initializers call findViewById, so an instance may be created only after
	 * setContentView, as onCreate does.
	 */
	private class Views
	{
		private final TextView		nameView	= (TextView) findViewById(R.id.fb_album_name);
		private final TextView		fromView	= (TextView) findViewById(R.id.fb_album_from);

		private final GridView		albumView	= (GridView) findViewById(R.id.fb_album_grid);
		private final MyListViewFix	commView	= (MyListViewFix) findViewById(R.id.fb_album_listcomm);
		private final MyListViewFix	infoView	= (MyListViewFix) findViewById(R.id.fb_album_listinfo);

		private final EditText		editView	= (EditText) findViewById(R.id.fb_post_edit);
		private final ImageButton	btncomm		= (ImageButton) findViewById(R.id.fb_post_btncomm);
	}

	private Views	views;

	private class album
	{
		private String	name;
		private String	description;
		private String	location;
		private String	cr_time;
		private String	ID;
		private String	fromID;
		private String	fromName;
		private String	cover;
		private String	link;
	}

	/**
	 * Needs onCreate to have created all three adapters, since exit is called on each without a
	 * null check.
	 */
	@Override
	protected void onDestroy()
	{
		commAd.exit();
		fotoAd.exit();
		infoAd.exit();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);

		final String pkg = getPackageName();
		// The extras are read without a null check, so the launching intent must carry them; each
		// key is the package name plus a suffix such as "id".
		final Bundle bd = getIntent().getExtras();

		alb = new album();

		alb.ID = bd.getString(pkg + "id");
		ID = alb.ID;
		alb.fromID = bd.getString(pkg + "fromid");
		alb.fromName = bd.getString(pkg + "fromname");
		alb.name = bd.getString(pkg + "name");
		alb.description = bd.getString(pkg + "description");
		alb.location = bd.getString(pkg + "location");
		alb.cr_time = bd.getString(pkg + "cr_time");

		setupActionBar();

		views = new Views();
		// Clears the comment box only on a fresh start; when the activity is re-created, the
		// restored text is kept.
		if (savedInstanceState == null)
			views.editView.setText("");

		views.nameView.setText(alb.name);
		views.fromView.setText(alb.fromName);
		views.fromView.setTag(alb.fromID);

		// Starts the background refresh of name, link and owner, which runs alongside the adapter
		// loads below.
		scaricaInfo();

		th = (TabHost) findViewById(android.R.id.tabhost);
		th.setup();
		th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Resources res = getResources();
		// onMenuItemClick compares the current tab against the tags "alb", "info" and "comm".
		Utili.setupTab(th, R.id.fb_album_grid, "alb", res.getString(R.string.fb_foto));
		Utili.setupTab(th, R.id.fb_album_listinfo, "info", res.getString(R.string.fb_descrizione));
		Utili.setupTab(th, R.id.fb_album_commRL, "comm", res.getString(R.string.fb_commenti));

		fotoAd = new fotoadapter(this, alb.ID, new setProgress());
		views.albumView.setAdapter(fotoAd.fotoArrayAdapter);

		commAd = new commadapter(this, new setProgress());
		views.commView.setAdapter(commAd.commArrayAdapter);
		views.commView.setFastScrollEnabled(true);

		infoAd = new infoadapter(this, new setProgress());
		views.infoView.setAdapter(infoAd.infoArrayAdapter);

		fotoAd.scaricaFotos();

		final Bundle bu = new Bundle();
		commAd.scaricaComm(alb.ID, alb.fromID, bu, -1);

		infoAd.scaricaInfo(alb.ID, new Bundle());

		views.fromView.setOnClickListener(this);
		views.btncomm.setOnClickListener(this);

		loadAds();
	}

	/**
	 * Passes each asynchronous reply to the adapter that owns that list, which does the parsing
	 * and updating.
	 */
	public void infoCallback(String url, String response, AjaxStatus status)
	{
		infoAd.infoCallback(url, response, status);
	}

	public void fotoCallback(String url, String response, AjaxStatus status)
	{
		fotoAd.fotoCallback(url, response, status);
	}

	public void commCallback(String url, String response, AjaxStatus status)
	{
		commAd.commCallback(url, response, status);
	}

	private void setupActionBar()
	{
		aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back)
		{
			@Override
			public void performAction(View view)
			{
				finish();
			}
		});

		// Offers Publish only when the owner ID from the extras equals the signed-in user. The
		// check runs once, before scaricaInfo can change fromID.
		if (alb.fromID != null && alb.fromID.equals(Utili.getMyID()))
			aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica)
			{
				@Override
				public void performAction(View view)
				{
					fbApi.mostraPubblicaMessaggio(Album.this, "me", Utili.getMyName(), "foto", Costanti.PROFILE_TYPE_USER);
				}
			});

		aBar.addAction(new Utili.setAction(R.drawable.ab_share)
		{
			@Override
			public void performAction(View view)
			{
				// Only a successful scaricaInfo sets link and cover, so Share does nothing until
				// that fetch has finished.
				if (alb.link != null && alb.cover != null)
					fbApi.mostraPubblicaMessaggio(Album.this, "me", Utili.getMyName(), "post", alb.link, "", "", "", "", alb.cover, Costanti.PROFILE_TYPE_USER);
			}
		});

	}

	/**
	 * Fetches from, name and link on a worker thread. If the request or the parse fails, the
	 * fields keep their extras values, and the views are touched only through runOnUiThread.
	 */
	private void scaricaInfo()
	{
		final Thread scarica = new Thread(new Runnable()
		{

			public void run()
			{
				final Bundle bd = new Bundle();
				bd.putString("fields", "from,name,link");
				bd.putString("access_token", Utili.getAccessToken(null));

				final String url = "https://graph.facebook.com/" + ID;

				String resp = null;
				try
				{
					resp = Qapi.openUrl(Album.this, url, "GET", bd);
				}
				catch (final Qapi.QapiError e1)
				{
					e1.printStackTrace();
				}
				JSONObject ob = null;
				if (resp != null)
				{
					try
					{
						ob = Qapi.parseJson(resp, Album.this);
					}
					catch (final JSONException e)
					{
						e.printStackTrace();
					}
					catch (final FbError e)
					{
						e.printStackTrace();
					}
					if (ob != null)
					{
						// optString gives an empty string for a missing key, so name and link
						// become empty rather than null.
						alb.name = ob.optString("name");
						alb.link = ob.optString("link");

						ob = ob.optJSONObject("from");
						if (ob != null)
						{
							alb.fromName = ob.optString("name");
							alb.fromID = ob.optString("id");
						}

						alb.cover = Utili.getOriginalPictureUrl(alb.ID, null);

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								views.nameView.setText(alb.name);
								views.fromView.setText(alb.fromName);
								views.fromView.setTag(alb.fromID);
							}
						});
					}
				}
			}
		}, "ScaricaInfoAlb");
		scarica.start();

	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.fb_post_btncomm:
			final String comm = views.editView.getText().toString();
			// Empty text sends nothing; otherwise the box and button stay locked until
			// inviaCommentoCallback unlocks them.
			if (!comm.equals(""))
			{
				views.editView.setEnabled(false);
				views.btncomm.setEnabled(false);
				aBar.setProgressBarVisibility(View.VISIBLE);
				// The callback is named by a string, so it must match the public method
				// inviaCommentoCallback.
				Qapi.inviaCommento(Album.this, ID, comm, "inviaCommentoCallback");
			}

			break;
		case R.id.fb_album_from:
			fbApi.mostraProfilo(Album.this, (String) v.getTag(), "");
			break;

		default:
			break;
		}
	}

	/**
	 * A post counts as a success when the parsed JSON has an "id"; the box is then cleared, a
	 * toast is shown and the comments are reloaded. A parse error puts the exception message into
	 * response for the error toast, and a null response is reported from the AjaxStatus.
	 */
	public void inviaCommentoCallback(String url, String response, AjaxStatus status)
	{
		// Hides the spinner directly, without going through the Progress counter.
		aBar.setProgressBarVisibility(View.INVISIBLE);
		if (response != null)
		{
			log.LogI(response);
			JSONObject jo = null;
			try
			{
				jo = Qapi.parseJson(response, Album.this);
			}
			catch (final JSONException e)
			{
				e.printStackTrace();
				response = e.getMessage();
			}
			catch (final FbError e)
			{
				e.printStackTrace();
				response = e.getMessage();
			}
			if (jo != null && jo.has("id"))
			{
				views.editView.setText("");
				Toast.makeText(Album.this, getResources().getString(R.string.fb_send_comm_OK), Toast.LENGTH_SHORT).show();
				aggiornaCommenti();
			}
			else
			{
				final String msg = String.format(getResources().getString(R.string.fb_send_comm_err), response);
				Toast.makeText(Album.this, msg, Toast.LENGTH_SHORT).show();
			}
		}
		else
			Qapi.mostraToastErrorePost(Album.this, R.string.fb_send_comm_err, status);

		// Runs on every branch, so the input is unlocked after any reply.
		views.editView.setEnabled(true);
		views.btncomm.setEnabled(true);
	}

	private void incProgress()
	{
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);

	}

	/**
	 * Using <= keeps the spinner hidden even if the count drops below zero. For example, two loads
	 * start (2), one ends (1, still shown), and the second ends (0, hidden).
	 */
	private void decProgress()
	{
		Progress--;
		if (Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);

		return true;
	}

	public boolean onMenuItemClick(MenuItem item)
	{

		// Reloads only the visible tab, chosen by the tags set in onCreate; any other tag does
		// nothing.
		final String tab = th.getCurrentTabTag();
		if (tab.equals("alb"))
		{
			fotoAd.first = true;
			fotoAd.scaricaFotos();
		}
		else if (tab.equals("info"))
		{
			infoAd.scaricaInfo(alb.ID, new Bundle());
		}
		else if (tab.equals("comm"))
		{
			aggiornaCommenti();

		}

		return false;
	}

	/**
	 * Sets the comment adapter's first flag, then reloads with the same arguments as onCreate;
	 * used after a posted comment and by the refresh menu.
	 */
	public void aggiornaCommenti()
	{
		commAd.first = true;
		final Bundle bu = new Bundle();
		commAd.scaricaComm(alb.ID, alb.fromID, bu, -1);
	}

}
