/*
 * Drives the bulletins screen: its rows rendered from server data, the refresh menu item that
 * rebuilds the table, picking a row to make that place the default favourite, and the menu entries
 * that open other screens.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchActivity;

import org.junit.Test;

import stubs.StartApp;

/** The snow bulletins, a row's pick, and the bulletins' own menu. */
public class BollettiniTest extends AppCase {

	@Test
	public void rowsFromServerAndPickStoresFavourite() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		// On a fresh install with no favourite set, the home itself starts the bulletins screen.
		MeteoBollettiniActivity bulletins = follow(home, MeteoBollettiniActivity.class);
		String screen = StartApp.screen(bulletins);
		assertTrue(screen, screen.contains("| Sestriere | [impiantisi] | Aperto | 120 cm | 15/12/2026 | [w1_big] | -1°C | -9°C\n"));
		assertTrue(screen, screen.contains("| Bardonecchia | [impiantino] | Chiuso | 60 cm | 14/12/2026 |"));

		shadowOf(bulletins).clickMenuItem(5);
		StartApp.settle();
		LinearLayout container = (LinearLayout) bulletins.findViewById(R.id.lv_container);
		assertEquals(1, container.getChildCount()); // the refreshed table replaces the first
		TableLayout table = (TableLayout) ((ScrollView) container.getChildAt(0)).getChildAt(0);
		// Row 1 + 2 * 5 = 11 is the sixth place, Chamonix.
		table.getChildAt(1 + 2 * 5).performClick(); // header, then a row and a separator per place
		assertEquals(Activity.RESULT_OK, shadowOf(bulletins).getResultCode());
		assertEquals("Chamonix", Utils.getFavourites(home, true).get(0).get("citta"));
		// Once the result is handed back, the home shows the picked place.
		handBack(home, bulletins);
		assertEquals("Chamonix", text(home, R.id.Location));
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		MeteoBollettiniActivity bulletins = start(MeteoBollettiniActivity.class, new Intent());
		// Index i stands for menu item i + 1, and a null entry means the item is not checked for a
		// started screen.
		Class<?>[] screens = { FavouritesActivity.class, null, SearchActivity.class, null, null, PreferencesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) continue;
			assertTrue(shadowOf(bulletins).clickMenuItem(i + 1));
			assertEquals(screens[i].getName(), shadowOf(bulletins).getNextStartedActivity().getComponent().getClassName());
		}
		// With the server stopped, a refresh fails and the screen shows the warning dialog
		// instead.
		server.stop();
		shadowOf(bulletins).clickMenuItem(5);
		StartApp.settle();
		assertTrue(StartApp.screen(bulletins), StartApp.screen(bulletins).contains("[dialog] " + bulletins.getText(R.string.warning_site)));
	}
}
