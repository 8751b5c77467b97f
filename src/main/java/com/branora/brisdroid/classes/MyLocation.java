/*
 * Listens to each allowed and enabled provider on the main looper and arms a timer for TIME_LIMIT.
 * Whichever comes first, a fix or the timer, calls finish. finish cancels the other and passes the
 * location to the callback. lm and result are set in getLocation, so finish works only after that
 * call.
 */
package com.branora.brisdroid.classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.branora.brisdroid.utils.Log;

import java.util.ArrayList;

/**
 * Finds the current location once: the first fix from the chosen providers that are enabled, or,
 * when none comes within TIME_LIMIT, the newest last known location of those providers (null if
 * there is none).
 */
public class MyLocation {
	private static final String LOGTAG = "BrisDroid-MyLocation";
	/**
	 * Twenty seconds; the tests wait 21 s to get past it.
	 */
	private static final int TIME_LIMIT = 20000; // millis

	private boolean useGps;
	private boolean useNetwork;
	private LocationManager lm;
	private LocationResult result;
	private ArrayList<String> providers = new ArrayList<String>();
	/**
	 * Posting to the main looper puts the timeout on the same thread as the location callbacks, so
	 * the two never run at the same time.
	 */
	private final Handler timer = new Handler(Looper.getMainLooper());

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public MyLocation(boolean useGps, boolean useNetwork) {
		this.useGps = useGps;
		this.useNetwork = useNetwork;
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			finish(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Log.w(LOGTAG, "No fix in time, using the last known location");
			Location best = null;
			for (String provider : providers) {
				Location last = lm.getLastKnownLocation(provider);
				// The newest fix wins: a GPS fix taken at time 1000 loses to a network fix taken
				// at 5000.
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
			finish(best);
		}
	};

	public void getLocation(Context context, LocationResult result) {
		this.result = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (useGps && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (useNetwork && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		// With no enabled provider, nothing is requested, and the timeout ends the search with
		// null after 20 s.
		for (String provider : providers) {
			// Zero minimum time and distance ask for every update; only the first is used, because
			// finish unregisters the listener.
			lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
		timer.postDelayed(timeout, TIME_LIMIT);
	}

	private void finish(Location location) {
		// Cancels the pending timeout and the location updates, so the callback is given only one
		// location.
		timer.removeCallbacks(timeout);
		lm.removeUpdates(listener);
		result.gotLocation(location);
	}
}
