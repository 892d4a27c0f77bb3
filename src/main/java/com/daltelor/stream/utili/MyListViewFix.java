/*
 * A ListView that ignores IndexOutOfBoundsException thrown while drawing its children and clears
 * the activity's focused view once the user starts a touch scroll. Every constructor registers the
 * view as its own scroll listener and keeps its context as an Activity.
 */
package com.daltelor.stream.utili;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class MyListViewFix extends ListView implements AbsListView.OnScrollListener {
	private Activity act;

	public MyListViewFix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScrollListener(context);
	}

	public MyListViewFix(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollListener(context);
	}

	public MyListViewFix(Context context) {
		super(context);
		setScrollListener(context);
	}
	
	private void setScrollListener(Context cnt) {
		// The cast requires an Activity context; any other Context throws ClassCastException at
		// construction.
		act = (Activity) cnt;
		this.setOnScrollListener(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the start of a finger-driven scroll drops focus; flings and idle states leave it
		// alone.
		if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
			View currentFocus = act.getCurrentFocus();
			if (currentFocus != null) {
				currentFocus.clearFocus();
			}
		}
	}
}
