/*
 * Checks that the app fills in its country and city from the last known GPS location. The shadowed
 * geocoder answers one fixed coordinate pair, and the test grants location permission, sets that
 * location and calls the app's connection callback.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shadow replaces Geocoder for this class only.
 */
@Config(shadows = LocationTest.OsloGeocoder.class)
public class LocationTest extends AppTest {

	/** A geocoder that knows one place. */
	@Implements(Geocoder.class)
	public static class OsloGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			// The coordinates are compared exactly, so any other location yields an address with
			// no country or city; a list with one address is always returned, never an empty one.
			if (latitude == 59.91 && longitude == 10.75) {
				address.setCountryName("Norway");
				address.setLocality("Oslo");
			}
			return Collections.singletonList(address);
		}
	}

	@Test
	public void appTakesCountryAndCityOfTheLastLocation() {
		Context app = RuntimeEnvironment.getApplication();
		// Without this permission, reading the last location would fail or be skipped.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.91);
		location.setLongitude(10.75);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		// onConnected is called directly with a null hint to start the location lookup; idle then
		// lets the geocoding work finish before the getters are read.
		App.getInstance().onConnected(null);
		idle();

		assertEquals("Norway", App.getInstance().getM_sCountry());
		assertEquals("Oslo", App.getInstance().getM_sCity());
	}
}
