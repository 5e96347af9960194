// Stand-in for Google Play Services' LocationClient (not served by any registry here): connect()
// reports onConnected on the main thread after it returns; the last location comes from Android's
// own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
	}

	/**
	 * @return the newest last known location of the device's providers, null when none
	 */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return newest;
	}
}
