package com.calterel.android.meteoneve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import stubs.StartApp;
import stubs.WeatherServer;

/** The app on a fresh database, talking to the stand-in server with the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected WeatherServer server;

	@Before
	public void startServer() throws Exception {
		StartApp.freshInstall();
		server = new WeatherServer(Paths.get("stubs/meteo-sample.txt"), Paths.get("stubs/webcams")).start(0);
		prefs().putString("server_url", server.url()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		StartApp.settle();
		return activity;
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return start(expected, next);
	}

	/** Hands the child's result back to the parent that started it for a result. */
	protected static void handBack(Activity parent, Activity child) throws Exception {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		StartApp.settle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
