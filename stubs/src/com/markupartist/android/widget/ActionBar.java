/*
 * Stand-in for the action bar library (stubs/, see README): a horizontal bar built in code with a
 * home button or logo, a title, a progress spinner and one button per added action, showing the
 * action's image and the name of that image as its word.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	private final ImageView logo;
	private final Button home;
	private final TextView title;
	private final ProgressBar progress;

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		logo = new ImageView(context);
		logo.setVisibility(GONE);
		addView(logo);
		home = new Button(context);
		home.setVisibility(GONE);
		addView(home);
		title = new TextView(context);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		progress = new ProgressBar(context);
		progress.setVisibility(INVISIBLE);
		addView(progress);
	}

	public void setHomeAction(Action action) {
		bind(home, action);
		home.setVisibility(VISIBLE);
	}

	public void setHomeLogo(int resId) {
		logo.setImageResource(resId);
		logo.setVisibility(VISIBLE);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setProgressBarVisibility(int visibility) {
		progress.setVisibility(visibility);
	}

	public void addAction(Action action) {
		addView(bind(new Button(getContext()), action));
	}

	private Button bind(Button button, final Action action) {
		button.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
		// Shows the image name without a leading "ab_" as text; the real bar shows only the image.
		button.setText(getResources().getResourceEntryName(action.getDrawable()).replaceFirst("^ab_", ""));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		return button;
	}
}
