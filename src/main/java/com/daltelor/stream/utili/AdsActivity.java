package com.daltelor.stream.utili;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.daltelor.stream.R;
import com.daltelor.stream.preferences;
import com.google.android.gms.ads.AdView;

/**
 * Base of the screens that show an ad banner; it also applies the chosen theme.
 */
public class AdsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Puts the banner into the layout's ad slot, when it has one.
	 */
	protected void loadAds() {
		// Must be called after setContentView; before it there is no slot and no banner is added.
		ViewGroup slot = (ViewGroup) findViewById(R.id.adView);
		if (slot != null)
			slot.addView(new AdView(this));
	}
}
