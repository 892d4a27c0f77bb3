package com.daltelor.stream;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Takes implicit service intents as the platform does for an app that targets SDK 20, where only
 * SDK 21 and later refuse them; Robolectric refuses them always (robolectric.properties names
 * this shadow).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Target20ServiceIntents extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// LOLLIPOP is SDK 21: below it implicit service intents pass unchecked, as on the
		// platform; from it Robolectric's own check runs.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
