/*
 * Sets up app-wide services when the application process starts: an image cache sized from the
 * device memory class, and a Play services location client that connects right away. When the
 * client connects, its last known location goes to a background task that reverse-geocodes it in
 * English. That task stores the country and locality in fields that the getters read, so the
 * getters return empty strings until it succeeds. getInstance throws if it is called before
 * onCreate has run.
 */
package com.lorrevan.chat1;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.lorrevan.chat1.util.ImageCache;
import com.lorrevan.chat1.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class App extends Application
		implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Static, so any component can reach the cache through getImageCache without first holding the
	 * App instance.
	 */
	private static ImageCache imageCache = null;
	private static App instance = null;
	private LocationClient mLocationClient = null;
	private String m_sCountry="";
	private String m_sCity="";
	
	public String getM_sCountry() {
		return m_sCountry;
	}

	public String getM_sCity() {
		return m_sCity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Utils.log( App.class.getSimpleName(), Log.DEBUG , "App onCreate" );
		
		instance = this;
		
		ActivityManager am = (ActivityManager)getSystemService(
				ACTIVITY_SERVICE );
		int memClass_mb = am.getMemoryClass();
		// Converts megabytes to bytes; for example, a memory class of 64 gives 67108864.
		int memClass_b = memClass_mb * 1024 * 1024;
		// One eighth of the memory class, so 64 MB gives a cache size of 8388608 bytes.
		int imageCacheSize = memClass_b / 8;
		
        imageCache = new ImageCache( imageCacheSize );
        
        // The application acts as the context and as both callback listeners, so the connection
        // results arrive in onConnected and onConnectionFailed below.
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();
        
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Utils.log( App.class.getSimpleName(), Log.DEBUG , "App onTerminate" );
		mLocationClient.disconnect();
	}
	
	public static App getInstance() {
		checkInstance();
		return instance;
	}
	
	/**
	 * instance is set only in onCreate, so this throws for any call made earlier.
	 */
	private static void checkInstance() {
		if (instance == null)
			throw new IllegalStateException( "Application not created yet!" );
	}
	
	public static ImageCache getImageCache() {
		return imageCache;
	}

	@Override
	public void onConnected(Bundle dataBundle) {

		Utils.log( App.class.getSimpleName(), Log.DEBUG , "Location connected" );
		Location mCurrentLocation;
		// The last known location is used as is, without waiting for a fresh fix.
		mCurrentLocation = mLocationClient.getLastLocation();

		(new GetAddressTask(this)).execute(mCurrentLocation);
		
	}

	@Override
	public void onDisconnected() {
		Utils.log( App.class.getSimpleName(), Log.DEBUG , "Location disconnected, reconnect..." );
	}
	
	/**
	 * An inner class, so it can write the outer country and city fields directly from its worker
	 * thread.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {
		Context mContext;
		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected String doInBackground(Location... params) {
			/*
			 * Reverse geocoding is long-running and synchronous. Run it on a
			 * background thread. Pass the current location in as a parameter.
			 */
			Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
			Location loc = params[0];
			List<Address> addresses = null;
			try {
				// Asks for at most one address, which is the only one read below.
				addresses = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
			} catch (IOException ioException) {
				// Catch network or other I/O problems.
				Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
				ioException.printStackTrace();
				return ("IO Exception trying to get address");
			} catch (IllegalArgumentException illegalArgumentException) {
				// Catch invalid latitude or longitude values.
				String errorString = "Illegal arguments "
						+ Double.toString(loc.getLatitude()) + " , "
						+ Double.toString(loc.getLongitude())
						+ " passed to address service";
				Log.e("LocationSampleActivity", errorString);
				illegalArgumentException.printStackTrace();
				return errorString;
			} catch (NullPointerException nullPointerException) {
				// A null location from getLastLocation makes loc.getLatitude throw, and that case
				// ends here with a message instead of crashing the task.
				nullPointerException.printStackTrace();
				return ("NullPointer Exception");
			}
			// If the reverse geocode returned an address
			if (addresses != null && addresses.size() > 0) {
				// Get the first address
				Address address = addresses.get(0);
				String addressFragments;
				// For example, country France and locality Paris produce "France,Paris".
				addressFragments = address.getCountryName()+","+address.getLocality();
				// The fields change only on success, so after a failure the getters keep their
				// previous values.
				m_sCountry = address.getCountryName();
				m_sCity = address.getLocality();
				return addressFragments;
			} else {
				return "No address found";
			}
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Errors with a resolution are left alone; the rest are only logged
        if (!connectionResult.hasResolution()) {
        	Utils.log( App.class.getSimpleName(), Log.DEBUG , "onConnectionFailed" );
        }
	}
}
