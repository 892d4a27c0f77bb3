/*
 * Lists the friends of a profile, with a search box that filters the list and menu items to
 * refresh or sort it. When started with the PICK_FRIENDS action, it turns on multi-select and an
 * OK/Cancel bar. OK returns the checked IDs to the caller as one comma-separated string. Loading
 * is done by simpleadapter, which reports start and end through setProgress into a counter that
 * drives the action bar spinner, and the search filter is applied again after each load.
 */
package com.daltelor.stream;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.daltelor.stream.adapters.simpleadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

public class Amici extends AdsActivity implements TextWatcher, MenuItem.OnMenuItemClickListener, View.OnClickListener
{

	private ActionBar	aBar;

	/**
	 * Number of loads in flight; the spinner hides once this drops to zero or below.
	 */
	private int			Progress	= 0;

	private class setProgress implements setProgressBar
	{
		public void onStart()
		{
			incProgress();
		}

		public void onComplete()
		{
			decProgress();
			// Applies the current search text again after each load, so newly loaded rows are
			// filtered as well.
			afterTextChanged(null);
		}
	}

	private simpleadapter	amAd;

	/**
	 * The initializers call findViewById, so an instance must be created after setContentView.
	 */
	private class Views
	{
		private MyListViewFix	LVam	= (MyListViewFix) findViewById(R.id.fb_amici_LVamici);
		private LinearLayout	LLbtn	= (LinearLayout) findViewById(R.id.fb_amici_LLbtn);
		private Button			btnok	= (Button) findViewById(R.id.fb_amici_btnok);
		private Button			btncanc	= (Button) findViewById(R.id.fb_amici_btncanc);
		private EditText		edit	= (EditText) findViewById(R.id.fb_amici_edit);
	}

	private Views	vh;
	private String	ID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amici);

		setupActionBar();

		vh = new Views();
		vh.edit.addTextChangedListener(this);

		// Multi-select and the OK/Cancel bar exist only for PICK_FRIENDS; for any other action,
		// the bar is hidden.
		Boolean Multisel = false;
		final String act = getIntent().getAction();
		if (actions.PICK_FRIENDS.equals(act))
		{
			vh.btnok.setOnClickListener(this);
			vh.btncanc.setOnClickListener(this);

			Multisel = true;
		}
		else
			vh.LLbtn.setVisibility(View.GONE);

		final Bundle bd = getIntent().getExtras();
		String pkg = getPackageName();
		if (bd != null)
			ID = bd.getString(pkg + "id");

		// Without an id extra, the list shows the signed-in user's friends through the path
		// "me/friends".
		if (ID == null)
			ID = "me";

		amAd = new simpleadapter(this, new setProgress(), Multisel, ID + "/friends", new Bundle(), true);

		vh.LVam.setAdapter(amAd.endLess);
		vh.LVam.setFastScrollEnabled(true);

		loadAds();
	}

	@Override
	protected void onDestroy()
	{
		// Removes the listener before the adapter is released, so later text changes cannot reach
		// it.
		vh.edit.removeTextChangedListener(this);
		amAd.exit();
		super.onDestroy();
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
		aBar.setTitle(getString(R.string.fb_amici));

		aBar.addAction(new Utili.setAction(R.drawable.ab_cerca)
		{
			@Override
			public void performAction(View view)
			{
				fbApi.mostraCerca(Amici.this);
			}
		});

	}

	private void incProgress()
	{
		Progress++;
		aBar.setProgressBarVisibility(View.VISIBLE);
	}

	private void decProgress()
	{
		Progress--;

		if (Progress <= 0)
			aBar.setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * Ignores its argument and reads the edit box, which is why it can be called with null;
	 * nothing is filtered until the adapter has built its list.
	 */
	public void afterTextChanged(Editable s)
	{
		if (amAd.simpleArrayAdapter != null)
			amAd.simpleArrayAdapter.getFilter().filter(vh.edit.getText().toString());
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, 1, 1, R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 2, 2, R.string.fb_list_sort).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_sort);

		return true;
	}

	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 2: // ordina lista per nome
			amAd.simpleArrayAdapter.sort(new simpleadapter.compByName());
			// From Honeycomb on, the filter is applied again after sorting so the shown rows still
			// match the search text.
			if (Utili.isHoneycombAndUp())
				afterTextChanged(null);
			amAd.simpleArrayAdapter.notifyDataSetChanged();
			break;
		case 1: // aggiorna
			// Clearing the box fires afterTextChanged with empty text, which removes the filter
			// before the reload.
			vh.edit.setText("");
			amAd.aggiornaGraph(new Bundle(), 25);
			break;
		}
		return false;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.fb_amici_btnok:
			String amici = "";
			// Starts as cancelled; only a checked row changes it to OK.
			int RESULT = RESULT_CANCELED;
			Boolean first = true;
			simpleadapter.Amici am;
			final int count = amAd.endLess.getCount();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					// Ignored rows are not simpleadapter.Amici items and must be skipped
					// before the cast.
					if (amAd.endLess.getItemViewType(i) == Adapter.IGNORE_ITEM_VIEW_TYPE)
						continue;
					am = (simpleadapter.Amici) amAd.endLess.getItem(i);
					if (am.check)
					{
						if (!first)
							amici += ",";
						first = false;
						amici += am.id;
					}
				}
				// The result is OK only if something is checked. For example, checked IDs 12 and 34
				// give "12,34".
				if (!first)
					RESULT = RESULT_OK;
			}

			String pkg = getPackageName();

			// The result always has an id string, which is empty when nothing is checked, and an
			// empty name.
			Intent intent = new Intent();
			intent.putExtra(pkg + "id", amici);
			intent.putExtra(pkg + "name", "");
			setResult(RESULT, intent);
			finish();
			break;
		case R.id.fb_amici_btncanc:
			// Finishes without setResult, so the caller gets the default cancelled result.
			finish();
			break;
		}
	}
}
