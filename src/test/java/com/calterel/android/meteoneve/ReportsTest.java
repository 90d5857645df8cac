/*
 * Tests cover a place's user reports screen, reached from the home's menu item 2, and
 * SendActivity, which posts a new report to the stub server. The list for place 101 is checked
 * before and after a refresh, and place 102 with no reports shows a toast. Sending checks the city
 * autocomplete, the empty-field toast, the saved name and zone preferences, and the thanks toast.
 * Handing the send result back to the reports screen reloads it with the new row. A separate test
 * checks how SendActivity shows the server's error answers.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

/** A place's user reports, and sending one that then shows in the list. */
public class ReportsTest extends AppCase {

	private static MeteoReportsActivity reports(int lid) throws Exception {
		HomeActivity home = home(lid);
		// Menu item 2 of the home opens the reports screen for its place.
		shadowOf(home).clickMenuItem(2);
		return follow(home, MeteoReportsActivity.class);
	}

	@Test
	public void listsReportsOrToast() throws Exception {
		MeteoReportsActivity reports = reports(101);
		String screen = StartApp.screen(reports);
		assertTrue(screen, screen.contains("Sestriere\n"));
		// Each row reads time | reporter | temperature | symbol, in the order the server returned
		// them.
		assertTrue(screen, screen.contains("  row 0: 08:15 | Marco | -7°C | [w1_big]\n  row 1: 09:40 | Giulia | -5°C | [w3_big]\n"));
		shadowOf(reports).clickMenuItem(R.id.MENU_REFRESH);
		StartApp.settle();
		// After a refresh the second row is still present, so the reload redraws the same list
		// rather than leaving it empty.
		assertTrue(StartApp.screen(reports).contains("  row 1: 09:40 | Giulia"));

		// Place 102 has no reports on the stub server, so the screen shows the `reports_ko` toast.
		reports = start(MeteoReportsActivity.class, new Intent().putExtra("placeid", 102));
		assertEquals(reports.getText(R.string.reports_ko), ShadowToast.getTextOfLatestToast());
	}

	/** Sends a report for the city and gives back the toast shown once the screen has closed. */
	private static String sendFor(String city) throws Exception {
		// `setup()` takes the activity through create, start and resume, so its views exist before
		// they are filled.
		ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class,
				new Intent().putExtra("city", city)).setup();
		SendActivity send = controller.get();
		((EditText) send.findViewById(R.id.userName)).setText("Anna");
		((EditText) send.findViewById(R.id.userEmail)).setText("anna@example.org");
		send.findViewById(R.id.Send).performClick();
		StartApp.settle();
		// Moving the screen through pause and stop lets the toast posted as it closes become the
		// latest one.
		controller.pause().stop();
		// `getTextOfLatestToast` returns a CharSequence, turned into a String for the caller's
		// equality check.
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void serverErrorAnswersShown() throws Exception {
		// A text answer is shown as it is: Alassio is in the local database, not on the server.
		assertEquals("Localita' non riconosciuta, segnalazione non salvata", sendFor("Alassio"));
		// A page (its text starts with "<") gives the app's own message.
		prefs().putString("server_url", server.url().replace("android-app.php", "missing.php")).commit();
		assertEquals("Errore del server. Riprova pi\ufffd tardi", sendFor("Sestriere"));
	}

	@Test
	public void sendReportThenListed() throws Exception {
		MeteoReportsActivity reports = reports(101);
		reports.findViewById(R.id.ll_reportnow).performClick();
		// The report-now button starts SendActivity; its intent is reused so the city it carries
		// reaches the built activity.
		Intent sendIntent = shadowOf(reports).getNextStartedActivity();
		ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, sendIntent).setup();
		SendActivity send = controller.get();
		AutoCompleteTextView city = (AutoCompleteTextView) send.findViewById(R.id.autocomplete_city);
		assertEquals("Sestriere", city.getText().toString());
		((android.widget.Filterable) city.getAdapter()).getFilter().filter("Bar");
		StartApp.settle();
		assertEquals(1, city.getAdapter().getCount());

		send.findViewById(R.id.Send).performClick();
		// Name and email are still empty, so the send is refused with `send_nofields` and the
		// screen stays open.
		assertEquals(send.getText(R.string.send_nofields), ShadowToast.getTextOfLatestToast());

		((EditText) send.findViewById(R.id.userName)).setText("Anna");
		((EditText) send.findViewById(R.id.userEmail)).setText("anna@example.org");
		((EditText) send.findViewById(R.id.Zone)).setText("Borgata");
		((EditText) send.findViewById(R.id.Temperature)).setText("-4");
		((Spinner) send.findViewById(R.id.SpinnerForecast)).setSelection(7);
		send.findViewById(R.id.Send).performClick();
		StartApp.settle();
		// A send the server accepts finishes the screen.
		assertTrue(send.isFinishing());
		controller.pause().stop();
		assertEquals("Grazie Anna, segnalazione ricevuta per Sestriere", ShadowToast.getTextOfLatestToast());
		// Zone and name are kept in the default preferences, so the next report can start with
		// them filled in.
		assertEquals("Borgata", PreferenceManager.getDefaultSharedPreferences(send).getString("zone", ""));
		assertEquals("Anna", PreferenceManager.getDefaultSharedPreferences(send).getString("username", ""));

		// Passing the send screen's result code to the reports screen triggers its reload.
		shadowOf(reports).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), null);
		assertTrue(reports.PDLoading.isShowing()); // the reload runs off the UI thread
		StartApp.settle();
		// The expected time is formatted from the clock at the moment of the assertion.
		assertTrue(StartApp.screen(reports), StartApp.screen(reports).contains("  row 2: " + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()) + " | Anna | -4°C | [w12_big]\n"));
	}
}
