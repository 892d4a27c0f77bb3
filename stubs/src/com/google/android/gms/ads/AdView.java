/*
 * Stand-in for the ad network's banner (stubs/, see README): a plain view that shows the word
 * "Ad"; it loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}
}
