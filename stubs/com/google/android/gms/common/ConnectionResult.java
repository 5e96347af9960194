// Stand-in for Google Play Services' ConnectionResult (not served by any registry here):
// only the members this app calls.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	private final PendingIntent mResolution;

	public ConnectionResult(PendingIntent resolution) {
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}
}
