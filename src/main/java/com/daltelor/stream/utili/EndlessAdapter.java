package com.daltelor.stream.utili;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and, while more rows may come, ends it with a pending row. Showing that row
 * runs an AppendTask, one at a time: cacheInBackground fetches on a worker thread, then appendCachedData adds
 * the rows on the UI thread.
 */
public abstract class EndlessAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private View pendingView;
	private volatile boolean keepOnAppending;
	private boolean appending;

	public EndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
		this.wrapped = wrapped;
		this.keepOnAppending = keepOnAppending;
		// Changes to the wrapped adapter are passed on, so the list redraws.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Runs on a worker thread; false when there is nothing more to fetch.
	 */
	abstract protected boolean cacheInBackground() throws Exception;

	/**
	 * Runs on the UI thread after cacheInBackground, to add what it fetched.
	 */
	abstract protected void appendCachedData();

	abstract protected View getPendingView(ViewGroup parent);

	protected AppendTask buildTask() {
		return new AppendTask(this);
	}

	public void stopAppending() {
		keepOnAppending = false;
	}

	public void restartAppending() {
		keepOnAppending = true;
	}

	@Override
	public int getCount() {
		// One extra row for the pending view while more may come.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The pending row has IGNORE_ITEM_VIEW_TYPE (-1).
	 */
	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount())
			return wrapped.getView(position, convertView, parent);
		// Built once and reused for every later pending row.
		if (pendingView == null)
			pendingView = getPendingView(parent);
		appendInBackground();
		return pendingView;
	}

	/**
	 * Fetches the next rows now, unless a fetch is already running.
	 */
	public void appendInBackground() {
		// Cleared only in onPostExecute, so no second fetch starts while one is running.
		if (!appending) {
			appending = true;
			buildTask().executeOnThreadPool();
		}
	}

	protected static class AppendTask extends ParallelAsyncTask<Void, Void, Exception> {
		private final EndlessAdapter adapter;
		private boolean more;

		protected AppendTask(EndlessAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			// The exception is returned, not thrown, so the worker does not crash; more then stays
			// false.
			try {
				more = adapter.cacheInBackground();
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		/**
		 * Appends the fetched rows; a failed fetch stops the appending.
		 */
		@Override
		protected void onPostExecute(Exception e) {
			adapter.appending = false;
			// After a failure or the last page more is false and the pending row goes away.
			adapter.keepOnAppending = more;
			// Called after a failure too, so subclasses must cope with having fetched nothing.
			adapter.appendCachedData();
			adapter.notifyDataSetChanged();
		}
	}
}
