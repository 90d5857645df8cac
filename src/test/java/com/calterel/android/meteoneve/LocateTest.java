/*
 * Locate-me tests feed locations through the shadow LocationManager and set network state through
 * the shadow ConnectivityManager. A locate can start from the home's menu item 4 or from the
 * bulletins' position item, whose result is handed back to a fresh home. `fix` then delivers the
 * location and settles, so the place lookup on the stub server has finished before the test reads
 * the screen. The cases cover a nearby place becoming the home and a favourite, no place nearby, a
 * server failure, a found place with id 0, Wi-Fi only and no network at all.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;
import stubs.WeatherServer;

/** Locate me, from the home menu and from the position result of the bulletins. */
public class LocateTest extends AppCase {

	/**
	 * The location goes through the shadow manager to whichever listener the app has registered,
	 * so a locate must already be started; the settle lets the lookup it triggers finish before
	 * the caller asserts.
	 */
	private static void fix(double lat, double lon) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		StartApp.settle();
	}

	/**
	 * Each locate path enables the network provider first, before the menu click or the handback
	 * that starts the request.
	 */
	private static void enableProvider() {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * The order matters: provider on, home open, then menu item 4 to register for updates, and
	 * only then the fix.
	 */
	private static HomeActivity locateFromMenu(double lat, double lon) throws Exception {
		enableProvider();
		HomeActivity home = home(101);
		shadowOf(home).clickMenuItem(4);
		fix(lat, lon);
		return home;
	}

	@Test
	public void nearestPlaceLoadsAndBecomesFavourite() throws Exception {
		HomeActivity home = locateFromMenu(46.03, 7.74);
		assertEquals("Zermatt", text(home, R.id.Location));
		// The located place is also stored in the favourites list, here read back at position 1.
		assertEquals("Zermatt", Utils.getFavourites(home, false).get(1).get("citta"));
	}

	@Test
	public void noPlaceNearShowsWarning() throws Exception {
		// No place lies near (0, 0), so a warning toast shows and the home keeps Sestriere.
		HomeActivity home = locateFromMenu(0, 0);
		assertEquals(home.getText(R.string.warning_no_loc), ShadowToast.getTextOfLatestToast());
		assertEquals("Sestriere", text(home, R.id.Location));
	}

	/** The bulletins that a fresh home opens, after their position item (result 5, not yet handed back). */
	private static MeteoBollettiniActivity positionFromBulletins(HomeActivity home) throws Exception {
		enableProvider();
		// A home started without a place opens the bulletins on its own, which `follow` then picks
		// up.
		MeteoBollettiniActivity bulletins = follow(home, MeteoBollettiniActivity.class);
		// The bulletins' item 4 sets the position result (5) that the home acts on once it is
		// handed back.
		shadowOf(bulletins).clickMenuItem(4);
		return bulletins;
	}

	@Test
	public void positionResultOfBulletinsLocates() throws Exception {
		// An empty intent carries no `placeid`, so this home takes the fresh-install path and
		// opens the bulletins.
		HomeActivity home = start(HomeActivity.class, new Intent());
		// Handing back the position result starts the locate on the home; the fix then arrives at
		// its listener.
		handBack(home, positionFromBulletins(home));
		fix(45.07, 6.70);
		assertEquals("Bardonecchia", text(home, R.id.Location));
	}

	/** The server down during the lookup, by the bulletins' position result and by the home menu. */
	@Test
	public void lookupErrorShowsWarning() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		MeteoBollettiniActivity bulletins = positionFromBulletins(home);
		// The server stops only after the bulletins have loaded, so just the place lookup fails.
		server.stop();
		// Round 0 locates through the bulletins' result and round 1 through the home menu.
		for (int way = 0; way < 2; way++) {
			if (way == 0) handBack(home, bulletins);
			else shadowOf(home).clickMenuItem(4);
			fix(45.07, 6.70);
			// The locating progress dialog must be closed even when the lookup fails.
			assertFalse(home.GEOLoc.isShowing());
			assertTrue(StartApp.screen(home), StartApp.screen(home).contains("[dialog] " + home.getText(R.string.warning_site)));
			// Dismissing the warning makes the second round prove that a new dialog appears.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	/** The server finds a place whose id is 0, by both ways: the warning shows and the search opens. */
	@Test
	public void placeIdZeroOpensSearch() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		MeteoBollettiniActivity bulletins = positionFromBulletins(home);
		// The data file holds a single record whose place id is 0, which the replacement server
		// answers for any position.
		Path data = Files.createTempFile("meteo", ".txt");
		Files.writeString(data, "P|0|Nowhere|0||0|10|10|||||||\n");
		server.stop();
		// Port 0 lets the system pick a free port; the URL preference is then pointed at it so the
		// app talks to the new server.
		server = new WeatherServer(data, Paths.get("stubs/webcams")).start(0);
		prefs().putString(MeteoData.SERVER_URL_KEY, server.url()).commit();
		for (int way = 0; way < 2; way++) {
			if (way == 0) handBack(home, bulletins);
			else shadowOf(home).clickMenuItem(4);
			fix(10, 10);
			assertFalse(home.GEOLoc.isShowing());
			// The toast wraps the returned id, here "0", between the two warning strings.
			assertEquals(home.getString(R.string.warning_loc_1) + "0" + home.getString(R.string.warning_loc_2), ShadowToast.getTextOfLatestToast());
			// With no usable place the home opens the search screen instead.
			assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void wifiOnlyLocates() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data has no network info and only Wi-Fi is connected, yet locating still reaches
		// Zermatt.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("Zermatt", text(locateFromMenu(46.03, 7.74), R.id.Location));
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are `TYPE_MOBILE` and `TYPE_WIFI`; both are set as disconnected.
		for (int type = 0; type < 2; type++)
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					true, NetworkInfo.State.DISCONNECTED));
		HomeActivity home = start(HomeActivity.class, new Intent());
		shadowOf(home).clickMenuItem(4);
		// Without any connection the locate item only shows the data-connection toast.
		assertEquals(home.getText(R.string.data_conn_disabled), ShadowToast.getTextOfLatestToast());
	}
}
