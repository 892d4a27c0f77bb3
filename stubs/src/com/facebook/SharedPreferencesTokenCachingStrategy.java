/*
 * Stand-in for the sign-in service's token cache kept in a SharedPreferences file (stubs/, see
 * README). Holds the string and long values of the saved Bundle.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {
	private final SharedPreferences prefs;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		prefs = context.getSharedPreferences("com.facebook.TokenCache", Context.MODE_PRIVATE);
	}

	@Override
	public Bundle load() {
		Bundle b = new Bundle();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getValue() instanceof Long)
				b.putLong(e.getKey(), (Long) e.getValue());
			else
				b.putString(e.getKey(), String.valueOf(e.getValue()));
		}
		return b;
	}

	@Override
	public void save(Bundle bundle) {
		SharedPreferences.Editor ed = prefs.edit();
		for (String key : bundle.keySet()) {
			Object v = bundle.get(key);
			if (v instanceof Long)
				ed.putLong(key, (Long) v);
			else
				ed.putString(key, String.valueOf(v));
		}
		ed.commit();
	}

	@Override
	public void clear() {
		prefs.edit().clear().commit();
	}
}
