/*
 * Robolectric tests drive HomeActivity against the inherited stub `server`, each building its own
 * home through the `home(id)` helper and reading views by resource id. They check the fields drawn
 * for places 101 and 102, the ad URL, and a redraw after the temperature unit changes. They also
 * check the screen each options-menu item starts and when the webcam item is present. The last two
 * cover a search pick reloading the home and the warning dialog when the server is stopped.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.calterel.android.meteoneve.search.SearchActivity;
import com.calterel.android.meteoneve.ui.MeteoAdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StartApp;

/** The home screen of a place, its menu, and results that reload the place. */
public class HomeTest extends AppCase {

	@Test
	public void showsPlaceWithUnitsAndAd() throws Exception {
		HomeActivity home = home(101);
		assertEquals("Sestriere", text(home, R.id.Location));
		assertEquals("-6°C", text(home, R.id.Temperature));
		assertEquals("Sereno", text(home, R.id.Status));
		assertTrue(text(home, R.id.LastUpdate).endsWith("altitudine: 2035 m."));
		assertEquals("120 cm", text(home, R.id.snow_gnd));
		assertEquals("Aperti: 20 su 22", text(home, R.id.snow_lift));
		assertEquals("Aperti: 100 / Totali: 146", text(home, R.id.snow_km));
		// `calendarbutton` takes a zero-based index, so 5 is the label expected on the sixth day's
		// view.
		assertEquals(home.calendarbutton(5), text(home, R.id.sixthday));
		assertEquals("[w1_big]", StartApp.texts(home.findViewById(R.id.SituationSymbol)));
		// The URL doubles as the failure message, so a mismatch prints the whole query built from
		// the place's region, province, city and temperature.
		assertTrue(HomeActivity.tiscali_url, HomeActivity.tiscali_url.contains("&rg=PIE&pr=TO&cm=Sestriere&temp=-6&um=70"));
		// The ad view must have loaded exactly the URL the activity published, not just one with
		// the same parameters.
		assertEquals(HomeActivity.tiscali_url, shadowOf((MeteoAdView) home.findViewById(R.id.meteoadview)).getLastLoadedUrl());
		assertEquals(20000, HomeActivity.adRefresh);

		// The home stays open while the preference changes; it redraws without a restart, so -6°C
		// becomes -6 × 9/5 + 32 = 21.2, shown rounded as 21°F.
		prefs().putString("temp_unit_options", "f").commit();
		StartApp.settle();
		assertEquals("21°F", text(home, R.id.Temperature));
	}

	@Test
	public void placeWithoutOpenLiftsShowsNd() throws Exception {
		HomeActivity home = home(102);
		// Place 102 has no lift or slope counts in the stub data, so both snow fields fall back to
		// "n/d".
		assertEquals("n/d", text(home, R.id.snow_lift));
		assertEquals("n/d", text(home, R.id.snow_km));
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		HomeActivity home = home(101);
		// Entry i is the screen for menu item id i + 1; items 4 (locate) and 5 (reload) stay on
		// the home, so they are null and skipped.
		Class<?>[] screens = { FavouritesActivity.class, MeteoReportsActivity.class, SearchActivity.class, null, null,
				WebcamActivity.class, MeteoBollettiniActivity.class, PreferencesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) continue;
			// `clickMenuItem` returns true only when the activity handled the item.
			assertTrue(shadowOf(home).clickMenuItem(i + 1));
			// `getNextStartedActivity` consumes the queued intent, so each round sees only what
			// its own click started.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void webcamItemOnlyWhenPlaceHasWebcam() throws Exception {
		// A fresh MenuBuilder per home keeps items prepared for place 101 from leaking into the
		// check for 102.
		MenuBuilder menu = new MenuBuilder(RuntimeEnvironment.getApplication());
		home(101).onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(6));
		menu = new MenuBuilder(RuntimeEnvironment.getApplication());
		home(102).onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(6));
		// Eight items exist in all (ids 1 to 8); without the webcam item place 102 is left with 7.
		assertEquals(7, menu.size());
	}

	@Test
	public void searchResultReloadsHome() throws Exception {
		HomeActivity home = home(101);
		// Item 3 opens the search screen.
		shadowOf(home).clickMenuItem(3);
		SearchActivity search = follow(home, SearchActivity.class);
		((EditText) search.findViewById(R.id.SearchFilter)).setText("Cerv");
		StartApp.settle();
		ListView list = (ListView) search.findViewById(R.id.SearchPage);
		// Row 0 is the first match for "Cerv".
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Handing the search result back makes the home load the picked place in place of 101.
		handBack(home, search);
		assertEquals("Cervinia", text(home, R.id.Location));
		// Item 5 reloads; the name must stay Cervinia, proving the reload uses the picked place
		// rather than the one the home started with.
		shadowOf(home).clickMenuItem(5);
		StartApp.settle();
		assertEquals("Cervinia", text(home, R.id.Location));
	}

	@Test
	public void serverDownShowsWarning() throws Exception {
		// Stopping the server before the home opens makes its first data fetch fail.
		server.stop();
		home(101);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getText(R.string.warning_site), shadowOf(dialog).getMessage());
	}
}
