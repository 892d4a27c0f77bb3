package com.daltelor.stream.utili;

import android.widget.ListAdapter;

/**
 * Adds hooks on the UI thread around the background append task of EndlessAdapter.
 */
public abstract class MyEndlessAdapter extends EndlessAdapter {
	private ListAdapter wrapped;

	public MyEndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
		super(wrapped, keepOnAppending);
		this.wrapped = wrapped;
	}

	/**
	 * Called in the UI Thread before the background thread calls
	 * cacheInBackground()
	 */
	protected abstract void beforeCacheInBackground();

	/**
	 * Runs in a background thread, should return false if there is no more to
	 * acquire
	 * 
	 * @throws java.lang.Exception
	 */
	abstract protected boolean cacheInBackground() throws Exception;

	/**
	 * Called in the UI Thread after the background work has finished
	 */
	protected abstract void afterAppendChachedData();

	@Override
	public long getItemId(int position) {
		return (wrapped.getItemId(position));
	}

	@Override
	protected abstract void appendCachedData();

	/**
	 * Replaces the default task so that the hooks run. This onPreExecute does not call the
	 * superclass version.
	 */
	@Override
	protected EndlessAdapter.AppendTask buildTask() {
		return new MyAppendTask(this);
	}

	private class MyAppendTask extends AppendTask {
		protected MyAppendTask(EndlessAdapter wrapper) {
			super(wrapper);
		}

		@Override
		protected void onPreExecute() {
			beforeCacheInBackground();
		}

		@Override
		protected void onPostExecute(Exception e) {
			// The superclass appends the cached data first, then afterAppendChachedData runs.
			super.onPostExecute(e);
			afterAppendChachedData();
		}
	}
}
