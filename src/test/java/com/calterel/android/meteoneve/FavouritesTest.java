/*
 * Checks the favourites list and the Utils favourites store: which places appear and in what
 * order, and what a tap or a context menu item returns to the caller. It also covers how
 * putFavourites treats repeated and unknown place ids, and how delFavourites removes a row.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchWWNationsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Map;

import stubs.StartApp;

/** Favourites, their context menu and add row; the rules of putFavourites and delFavourites. */
public class FavouritesTest extends AppCase {

	/**
	 * The item reports the given position as the selected row, as a context menu opened on that
	 * list row would.
	 */
	private static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private static FavouritesActivity favourites() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Added with false, so neither place becomes the default one.
		Utils.putFavourites(101, ctx, false, 4);
		Utils.putFavourites(201, ctx, false, 4);
		return start(FavouritesActivity.class, new Intent());
	}

	@Test
	public void listPickAndAddRow() throws Exception {
		FavouritesActivity fav = favourites();
		String screen = StartApp.screen(fav);
		// Chamonix lists before Sestriere, and a last row offers adding a place.
		assertTrue(screen, screen.contains("  row 0: [snow] | Chamonix | Francia | [emptypixel]\n  row 1: [snow] | Sestriere | Torino | [preferiti]\n  row 2: [emptypixel] | "
				+ fav.getText(R.string.favourites_add) + " | " + fav.getText(R.string.favourites_howtodel) + " | [emptypixel]\n"));
		ListView list = (ListView) fav.findViewById(R.id.FavouritesList);
		// Tapping the add row opens the nation search, while tapping a place returns its id as
		// "placeid" with RESULT_OK.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(SearchWWNationsActivity.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(fav).getResultCode());
		assertEquals(101, shadowOf(fav).getResultIntent().getIntExtra("placeid", 0));
	}

	@Test
	public void contextMenuSetsDefaultAndDeletes() throws Exception {
		FavouritesActivity fav = favourites();
		// Item 1 on row 1 deletes Sestriere, leaving only Chamonix.
		fav.onContextItemSelected(contextItem(1, 1));
		List<Map<String, String>> rows = Utils.getFavourites(fav, false);
		assertEquals(1, rows.size());
		assertEquals("Chamonix", rows.get(0).get("citta"));

		fav = favourites();
		// Item 0 on row 0 makes Chamonix (201) the default and returns its id, and the default
		// list then holds exactly one place.
		fav.onContextItemSelected(contextItem(0, 0));
		assertEquals(201, shadowOf(fav).getResultIntent().getIntExtra("placeid", 0));
		assertEquals("Chamonix", Utils.getFavourites(fav, true).get(0).get("citta"));
		assertEquals(1, Utils.getFavourites(fav, true).size());
	}

	@Test
	public void favouriteRules() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Utils.putFavourites(202, ctx, false, 4);
		Utils.putFavourites(103, ctx, false, 4);
		// Adding 202 again and adding the id 999 leave two rows, as the size check below shows.
		Utils.putFavourites(202, ctx, false, 4);
		Utils.putFavourites(999, ctx, false, 4);
		List<Map<String, String>> rows = Utils.getFavourites(ctx, false);
		assertEquals(2, rows.size());
		assertEquals("Zermatt", Utils.getFavourites(ctx, true).get(0).get("citta"));
		assertEquals("Svizzera", rows.get(1).get("provincia"));
		assertEquals("Aosta", rows.get(0).get("provincia"));

		// The same id with 3 as the last argument does add a row, giving three.
		Utils.putFavourites(202, ctx, false, 3);
		assertEquals(3, Utils.getFavourites(ctx, false).size());
		// Deleting by the zid of the Aosta row leaves Zermatt first.
		Utils.delFavourites(rows.get(0).get("zid"), ctx);
		assertEquals(2, Utils.getFavourites(ctx, false).size());
		assertEquals("Zermatt", Utils.getFavourites(ctx, false).get(0).get("citta"));
	}
}
