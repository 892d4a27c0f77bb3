/*
 * Stand-in for the merge adapter library (stubs/, see README): one list adapter made of the added
 * views and adapters, one after the other.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	/**
	 * In this stub a view added here counts as enabled; the real addView(View) adds it disabled.
	 */
	public void addView(final View view) {
		pieces.add(new BaseAdapter() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return view;
			}
		});
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		int n = 0;
		for (ListAdapter a : pieces)
			n += a.getCount();
		return n;
	}

	@Override
	public int getViewTypeCount() {
		int n = 0;
		for (ListAdapter a : pieces)
			n += a.getViewTypeCount();
		return n;
	}

	/**
	 * Calls what on the piece that holds the position, with the position within that piece;
	 * offset adds the view types of the pieces before it.
	 */
	private <T> T at(int position, Piece<T> what) {
		int offset = 0;
		for (ListAdapter a : pieces) {
			if (position < a.getCount())
				return what.on(a, position, offset);
			position -= a.getCount();
			offset += a.getViewTypeCount();
		}
		return null;
	}

	private interface Piece<T> {
		T on(ListAdapter a, int position, int typeOffset);
	}

	@Override
	public Object getItem(int position) {
		return at(position, (a, p, o) -> a.getItem(p));
	}

	@Override
	public long getItemId(int position) {
		// Gives the position itself; the real adapter gives the owning piece's own item id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return at(position, (a, p, o) -> a.getItemViewType(p) < 0 ? IGNORE_ITEM_VIEW_TYPE : o + a.getItemViewType(p));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return at(position, (a, p, o) -> a.isEnabled(p));
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		return at(position, (a, p, o) -> a.getView(p, convertView, parent));
	}
}
