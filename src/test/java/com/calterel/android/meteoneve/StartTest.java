/*
 * MainActivity is launched as from the launcher and the home it starts is followed. With no saved
 * place the home opens the bulletins, logs its page under the "Webtrends" tag and counts one
 * launch. With a default favourite saved first, the home loads that place and starts nothing
 * further.
 */
package com.calterel.android.meteoneve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calterel.android.meteoneve.data.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The launcher opens the home; bulletins on a fresh install, the default place otherwise. */
public class StartTest extends AppCase {

	@Test
	public void freshInstallOpensBulletins() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HomeActivity home = follow(main, HomeActivity.class);
		MeteoBollettiniActivity bulletins = follow(home, MeteoBollettiniActivity.class);
		assertTrue(stubs.StartApp.screen(bulletins).contains("Sestriere"));
		// The first log entry under that tag must name the home's page path.
		assertTrue(ShadowLog.getLogsForTag("Webtrends").get(0).msg.contains("/MeteoNeve/HomeActivity"));
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}

	@Test
	public void defaultFavouriteLoads() throws Exception {
		// Place 103 is stored as the default favourite before the launch.
		Utils.putFavourites(103, RuntimeEnvironment.getApplication(), false, 4);
		HomeActivity home = follow(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
		assertEquals("Cervinia", text(home, R.id.Location));
		// Null shows that the home started no other screen, the bulletins included.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}
}
