/*
 * Tests exercise the search screens over the local database, which `search()` initialises before
 * starting SearchActivity. Typing filters the list; an empty filter shows two fixed rows, one for
 * ski areas and one for my position. The ski areas row walks nation, region and province screens
 * down to a list of places. A pick is stored as a favourite and travels back up as `placeid` in
 * each screen's result. Further tests check the seaside query, a nation that skips regions, and a
 * city given as an extra.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calterel.android.meteoneve.data.DataBaseHelper;
import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchActivity;
import com.calterel.android.meteoneve.search.SearchProvinceActivity;
import com.calterel.android.meteoneve.search.SearchRegionsActivity;
import com.calterel.android.meteoneve.search.SearchSnowActivity;
import com.calterel.android.meteoneve.search.SearchWWNationsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

/** Search by typing, and by nation, region and province, with the pick sent back up. */
public class SearchTest extends AppCase {

	/**
	 * The position is passed as both the row position and the row id.
	 */
	private static void click(Activity a, int id, int position) {
		ListView list = (ListView) a.findViewById(id);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static SearchActivity search() throws Exception {
		// The database is prepared before the screen opens, since SearchActivity reads it as soon
		// as it starts.
		Utils.initDB(RuntimeEnvironment.getApplication());
		return start(SearchActivity.class, new Intent());
	}

	@Test
	public void typedPrefixWithQuoteStoresAndReturnsPick() throws Exception {
		SearchActivity search = search();
		EditText filter = (EditText) search.findViewById(R.id.SearchFilter);
		// The apostrophe in the filter must still match L'Aquila and not break the query.
		filter.setText("L'A");
		StartApp.settle();
		assertTrue(StartApp.screen(search), StartApp.screen(search).contains("  row 0: [snow] | L'Aquila | L'Aquila\n"));
		click(search, R.id.SearchPage, 0);
		// The pick returns place 105 with type 4, and is also stored as the first favourite in the
		// list read with true.
		assertEquals(105, shadowOf(search).getResultIntent().getIntExtra("placeid", 0));
		assertEquals(4, shadowOf(search).getResultIntent().getIntExtra("type", 0));
		assertEquals("L'Aquila", Utils.getFavourites(search, true).get(0).get("citta"));

		filter.setText("");
		StartApp.settle();
		assertTrue(StartApp.screen(search), StartApp.screen(search).contains("  row 0: [snow] | Località sciistiche\n  row 1: [position] | La mia posizione\n"));
		// Row 1 is "La mia posizione", whose result code 5 is the one the home treats as a request
		// to locate.
		click(search, R.id.SearchPage, 1);
		assertEquals(5, shadowOf(search).getResultCode());
	}

	@Test
	public void nationRegionProvinceTravelsBackUp() throws Exception {
		SearchActivity search = search();
		// Row 0 of the empty filter is "Località sciistiche", which opens the nations list.
		click(search, R.id.SearchPage, 0);
		SearchWWNationsActivity nations = follow(search, SearchWWNationsActivity.class);
		assertTrue(StartApp.screen(nations), StartApp.screen(nations).contains(
				"  row 0: [at] | Austria\n  row 1: [fr] | Francia\n  row 2: [it] | Italia\n  row 3: [ch] | Svizzera\n"));
		// Row 2 is Italia, then row 2 of the regions is Piemonte and row 0 of the provinces is
		// Torino.
		click(nations, R.id.SearchPage, 2);
		SearchRegionsActivity regions = follow(nations, SearchRegionsActivity.class);
		assertTrue(StartApp.screen(regions), StartApp.screen(regions).contains("  row 2: [snow] | Piemonte\n  row 3: [snow] | Valle d'Aosta\n"));
		click(regions, R.id.SearchPage, 2);
		SearchProvinceActivity provinces = follow(regions, SearchProvinceActivity.class);
		assertTrue(StartApp.screen(provinces), StartApp.screen(provinces).contains("  row 0: Torino\n"));
		click(provinces, R.id.SearchPage, 0);
		SearchSnowActivity snow = follow(provinces, SearchSnowActivity.class);
		assertTrue(StartApp.screen(snow), StartApp.screen(snow).contains("  row 1: [snow] | Sestriere | Torino - Sestriere\n"));
		click(snow, R.id.SearchPage, 1);

		// The results go back one level at a time, deepest first; each screen passes the pick on
		// in its own result, so skipping a level would leave the search without it.
		handBack(provinces, snow);
		handBack(regions, provinces);
		handBack(nations, regions);
		handBack(search, nations);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals(101, shadowOf(search).getResultIntent().getIntExtra("placeid", 0));
		assertEquals("Sestriere", Utils.getFavourites(search, true).get(0).get("citta"));
	}

	@Test
	public void seasideListKeepsEverySurfSpot() {
		Context ctx = RuntimeEnvironment.getApplication();
		Utils.initDB(ctx);
		// Two extra surf spots are added under the same `lid` 201.
		DataBaseHelper.getInstance(ctx, "calterel.jpg").getReadableDatabase()
				.execSQL("INSERT INTO surf_spot (_id, lid, nome) VALUES (2, 201, 'Les Bossons'), (3, 201, 'Le Tour')");
		// Both spots come back for France, so rows sharing a place are not merged into one.
		assertEquals(2, Utils.getSeas(ctx, "FR", null, null).size());
	}

	@Test
	public void otherNationAndCityExtra() throws Exception {
		SearchWWNationsActivity nations = start(SearchWWNationsActivity.class, new Intent());
		// Row 1 of the nations is Francia, which goes straight to the place list without a region
		// step.
		click(nations, R.id.SearchPage, 1);
		SearchSnowActivity snow = follow(nations, SearchSnowActivity.class);
		assertTrue(StartApp.screen(snow), StartApp.screen(snow).contains("  row 0: [snow] | Chamonix | Francia\n"));

		// Trailing spaces in the city extra do not stop the match on Cervinia.
		snow = start(SearchSnowActivity.class, new Intent().putExtra("city", "Cerv  "));
		assertTrue(StartApp.screen(snow), StartApp.screen(snow).contains("  row 0: [snow] | Cervinia | Aosta\n"));
		// A city with no match closes the screen with the `search_noloc` toast.
		snow = start(SearchSnowActivity.class, new Intent().putExtra("city", "Xyz"));
		assertTrue(snow.isFinishing());
		assertEquals(snow.getText(R.string.search_noloc), ShadowToast.getTextOfLatestToast());
	}
}
