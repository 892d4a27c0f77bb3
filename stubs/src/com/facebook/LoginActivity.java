/*
 * Stand-in for the sign-in service's login screen (stubs/, see README): it shows nothing and
 * grants the asked permissions at once, answering RESULT_OK.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
