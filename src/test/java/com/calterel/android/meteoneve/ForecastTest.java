/*
 * Walks from the home of place 101 through a day button to the hourly list, then to a slot's
 * detail. The tests check the rows, every detail field, the Fahrenheit and knots settings, empty
 * fields shown as "-", and night symbol codes with their drawable fallback.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calterel.android.meteoneve.data.MeteoData;

import org.junit.Test;

import stubs.StartApp;

/** The hourly forecast of a day and a slot's detail, with the unit settings. */
public class ForecastTest extends AppCase {

	/** The detail of a slot, reached from the home's day button and the hourly list. */
	private DetailActivity detail(int dayButton, int slot) throws Exception {
		// home(101) makes 101 the default place, so the home shows its forecast.
		HomeActivity home = home(101);
		home.findViewById(dayButton).performClick();
		HoursDetailActivity hours = follow(home, HoursDetailActivity.class);
		ListView list = (ListView) hours.findViewById(R.id.HoursList);
		// Position and id both equal the slot, which HoursDetailActivity passes on as "orario".
		list.performItemClick(list.getChildAt(slot), slot, slot);
		return follow(hours, DetailActivity.class);
	}

	@Test
	public void dayListsItsSlots() throws Exception {
		HomeActivity home = home(101);
		home.findViewById(R.id.thirdday).performClick();
		HoursDetailActivity hours = follow(home, HoursDetailActivity.class);
		String screen = StartApp.screen(hours);
		assertTrue(screen, screen.contains("row 0: 09:00 | [w11_big] | -7°C\n  row 1: 15:00 | [w12_big] | -3°C\n  row 2: 21:00 | [w8_big] | -10°C"));
	}

	@Test
	public void slotShowsEveryField() throws Exception {
		DetailActivity detail = detail(R.id.firstday, 1);
		// The first day button leads to today's date, formatted the same way as the detail screen
		// formats it.
		assertEquals(DetailActivity.upperFirst(android.text.format.DateFormat.format("EEEE d", new java.util.Date()).toString()), text(detail, R.id.date));
		assertEquals("Ore 15:00", text(detail, R.id.time));
		assertEquals("Poco nuvoloso Vento forte", text(detail, R.id.detail_forecast));
		assertEquals("[flagvf]", StartApp.texts(detail.findViewById(R.id.Flag)));
		assertEquals("[w3_big]", StartApp.texts(detail.findViewById(R.id.SituationSymbol)));
		assertEquals("-1°C", text(detail, R.id.value_temp));
		assertEquals("-7°C", text(detail, R.id.value_perc));
		assertEquals("35 km/h", text(detail, R.id.value_wind));
		assertEquals("20 km", text(detail, R.id.value_vis));
		assertEquals("2 mm", text(detail, R.id.value_prec));
		assertEquals("60%", text(detail, R.id.value_hum));
		assertEquals("2", text(detail, R.id.value_uv));
		assertEquals("1800 m", text(detail, R.id.value_zero));
		assertEquals("1018 hPa", text(detail, R.id.value_press));
		// A field with no value shows "-".
		assertEquals("-", text(detail, R.id.value_snow));
	}

	@Test
	public void unitsAndEmptyFields() throws Exception {
		// Written before any activity starts, since the screens read the units when they are
		// created.
		prefs().putString("temp_unit_options", "f").putString("wind_unit_options", "kn").commit();
		DetailActivity detail = detail(R.id.secondday, 1);
		assertEquals("32°F", text(detail, R.id.value_temp));
		assertEquals("21°F", text(detail, R.id.value_perc));
		assertEquals("19 kn", text(detail, R.id.value_wind));
		// The knots setting also switches the detail's wind label to the knots text.
		assertEquals(detail.getText(R.string.meteo_detail_windkn), text(detail, R.id.det_wind));
		assertEquals("-", text(detail, R.id.value_vis));
		assertEquals("Coperto", text(detail, R.id.detail_forecast));
	}

	@Test
	public void nightSlotAndSymbolCodes() throws Exception {
		DetailActivity detail = detail(R.id.firstday, 2);
		assertEquals("[w101_big]", StartApp.texts(detail.findViewById(R.id.SituationSymbol)));
		assertEquals("Sereno", text(detail, R.id.detail_forecast));
		assertEquals("-", text(detail, R.id.value_uv));
		// Codes 3 and 101 have their own art, while 111 has none and falls back to 111 - 100 = 11.
		assertEquals(R.drawable.w3_big, MeteoData.getSymbolDrawable(detail, "3"));
		assertEquals(R.drawable.w101_big, MeteoData.getSymbolDrawable(detail, "101"));
		assertEquals(R.drawable.w11_big, MeteoData.getSymbolDrawable(detail, "111"));
	}
}
