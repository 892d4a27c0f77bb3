/*
 * Stand-in for the quick action library's popup menu (stubs/, see README): the added items are
 * shown as a list dialog, and a tap reports the item's position and action id.
 */
package net.londatiga.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class QuickAction3D {
	public static final int VERTICAL = 1;
	private final Context context;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction3D source, int pos, int actionId);
	}

	public QuickAction3D(Context context, int orientation) {
		this.context = context;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Anchor, x and y are ignored; the real popup shows beside the anchor.
	 */
	public void show(View anchor, int x, int y) {
		String[] titles = new String[items.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = items.get(i).title;
		new AlertDialog.Builder(context).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onItemClick(QuickAction3D.this, which, items.get(which).actionId);
			}
		}).show();
	}
}
