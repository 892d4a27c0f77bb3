package com.daltelor.stream.utili;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds where the device is: the first fix that GPS or the network gives, or, when none comes in
 * time, the newer of their last known fixes (possibly none).
 */
public class MyLocation {
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager lm;
	private LocationResult result;
	private Timer timer;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Cancels the timer and removes this listener from both providers before r hears of
			// the fix.
			removeListeners();
			result.gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * False when neither GPS nor the network can give a location; otherwise r gets one, once.
	 */
	public boolean getLocation(Context c, LocationResult r, int timeoutMs) {
		result = r;
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !net)
			return false;
		// A minimum time and distance of 0 let any update count, so the first one ends the wait.
		if (gps)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		if (net)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		// Each call makes a new timer, and removeListeners cancels only the latest one.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				removeListeners();
				Location g = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location n = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// g null gives n, which may also be null. n newer than g gives n, otherwise g.
				// Example: g at 1000 and n at 2000 gives n; n null gives g.
				result.gotLocation(g == null || n != null && n.getTime() > g.getTime() ? n : g);
			}
		}, timeoutMs);
		return true;
	}

	public void removeListeners() {
		if (timer != null)
			timer.cancel();
		if (lm != null)
			lm.removeUpdates(listener);
	}
}
