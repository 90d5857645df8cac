package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calterel.android.meteoneve.data.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

/** Job 4: locate me, from the home menu and from the position result of the bulletins. */
public class LocateTest extends AppCase {

	private static void fix(double lat, double lon) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		StartApp.settle();
	}

	private static HomeActivity locateFromMenu(double lat, double lon) throws Exception {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HomeActivity home = home(101);
		shadowOf(home).clickMenuItem(4);
		fix(lat, lon);
		return home;
	}

	@Test
	public void nearestPlaceLoadsAndBecomesFavourite() throws Exception {
		HomeActivity home = locateFromMenu(46.03, 7.74);
		assertEquals("Zermatt", text(home, R.id.Location));
		assertEquals("Zermatt", Utils.getFavourites(home, false).get(1).get("citta"));
	}

	@Test
	public void noPlaceNearShowsWarning() throws Exception {
		HomeActivity home = locateFromMenu(0, 0);
		assertEquals(home.getText(R.string.warning_no_loc), ShadowToast.getTextOfLatestToast());
		assertEquals("Sestriere", text(home, R.id.Location));
	}

	@Test
	public void positionResultOfBulletinsLocates() throws Exception {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HomeActivity home = start(HomeActivity.class, new Intent());
		MeteoBollettiniActivity bulletins = follow(home, MeteoBollettiniActivity.class);
		shadowOf(bulletins).clickMenuItem(4);
		handBack(home, bulletins);
		fix(45.07, 6.70);
		assertEquals("Bardonecchia", text(home, R.id.Location));
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type = 0; type < 2; type++)
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					true, NetworkInfo.State.DISCONNECTED));
		HomeActivity home = start(HomeActivity.class, new Intent());
		shadowOf(home).clickMenuItem(4);
		assertEquals(home.getText(R.string.data_conn_disabled), ShadowToast.getTextOfLatestToast());
	}
}
