/*
 * Requests location updates from whichever of the network and GPS providers are enabled, sharing
 * one listener between them. The first fix it receives goes to a LocationResult callback.
 */
package com.calterel.android.meteoneve.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the enabled providers (network, gps) for a fix and hands the first one to the result.
 */
public class MeteoGPSHelper {

	private LocationManager lm;
	private LocationResult locationResult;

	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// The one listener serves both providers, so removing it after the first fix stops the
			// updates of both.
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/** False when no provider is enabled. */
	public boolean getLocation(Context context, LocationResult result) {
		// Set before the requests, since the listener reads both fields when a fix arrives.
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (network) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		// When neither provider is enabled, nothing is requested and the callback never runs.
		return network || gps;
	}
}
