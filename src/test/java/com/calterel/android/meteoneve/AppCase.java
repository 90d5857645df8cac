package com.calterel.android.meteoneve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calterel.android.meteoneve.data.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StartApp;
import stubs.WeatherServer;

/** The app on a fresh database, talking to the stand-in server with the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected WeatherServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.freshInstall();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** The home of the place, made a favourite and the default one. */
	protected static HomeActivity home(int lid) throws Exception {
		Utils.putFavourites(lid, RuntimeEnvironment.getApplication(), false, 4);
		Utils.putFavourites(lid, RuntimeEnvironment.getApplication(), true, 4);
		return start(HomeActivity.class, new Intent());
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
