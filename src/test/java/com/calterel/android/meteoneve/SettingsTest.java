/*
 * Tests open the preferences from the home's menu item 8, change the temperature unit and watch
 * the still-open home redraw. From there they open the about screen and check the version label,
 * the site button's VIEW intent and the contact button's chooser-wrapped SEND intent. The rate
 * prompt test sets the launch counters in the "apprater" preferences before each home start and
 * checks when the prompt shows and what its buttons store.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings change the home, about and its buttons; the rate prompt. */
public class SettingsTest extends AppCase {

	@Test
	@SuppressWarnings("deprecation")
	public void unitSettingRedrawsHomeAndAboutShowsVersion() throws Exception {
		HomeActivity home = home(101);
		shadowOf(home).clickMenuItem(8);
		PreferencesActivity settings = follow(home, PreferencesActivity.class);
		ListPreference temp = (ListPreference) settings.findPreference("temp_unit_options");
		// The defaults are Celsius and km before anything is changed.
		assertEquals("c", temp.getValue());
		assertEquals("km", ((ListPreference) settings.findPreference("wind_unit_options")).getValue());
		temp.setValue("f");
		stubs.StartApp.settle();
		// The home redraws while in the background: -6°C becomes 21°F.
		assertEquals("21°F", text(home, R.id.Temperature));

		settings.findPreference("infoPref").performClick(settings.getPreferenceScreen());
		AboutActivity about = follow(settings, AboutActivity.class);
		assertEquals("Versione 1.0", text(about, R.id.LabelAboutVersion));
		about.findViewById(R.id.Buttonsito).performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.weather-app.example", site.getDataString());
		about.findViewById(R.id.ButtonContact).performClick();
		// The contact button starts a chooser, so the SEND intent is taken out of its
		// `EXTRA_INTENT` extra.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@weather-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * True only when the latest dialog is an AlertDialog that is still showing and carries the
	 * `rate_title` title.
	 */
	private static boolean rateShown() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing()
				&& RuntimeEnvironment.getApplication().getText(R.string.rate_title).equals(shadowOf((AlertDialog) d).getTitle());
	}

	@Test
	public void ratePromptAfterThresholds() throws Exception {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		start(HomeActivity.class, new Intent());
		// A first start leaves the counters too low for the prompt.
		assertFalse(rateShown());

		// Six launches with the first four days ago (4 × 86400000 ms) are enough for the prompt.
		rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		start(HomeActivity.class, new Intent());
		assertTrue(rateShown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		stubs.StartApp.settle();
		assertFalse(rater.contains("launch_count"));

		// A first launch at 1 ms after the epoch lies far past any day threshold.
		rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
		start(HomeActivity.class, new Intent());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		stubs.StartApp.settle();
		// The store page is started from the application context, so it is read from the
		// application's shadow.
		assertEquals("market://details?id=com.calterel.android.meteoneve", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));
		start(HomeActivity.class, new Intent());
		// With `dontshowagain` set, the prompt stays hidden even though the counters were not
		// lowered.
		assertFalse(rateShown());
	}
}
