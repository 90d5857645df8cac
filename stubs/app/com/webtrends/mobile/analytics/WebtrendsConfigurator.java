/*
 * STAND-IN for the Webtrends analytics SDK, which no registry serves. Not the real library: it
 * only logs the screen views the app records (see WebtrendsDataCollector).
 */
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
		WebtrendsDataCollector.getInstance().configured = true;
	}
}
