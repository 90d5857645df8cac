/*
 * STAND-IN for the Webtrends analytics SDK, which no registry serves. Not the real library: a
 * screen view is checked and written to the log (tag "Webtrends") instead of being sent.
 */
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

public class WebtrendsDataCollector {

	private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();
	boolean configured;

	public static WebtrendsDataCollector getInstance() {
		return INSTANCE;
	}

	public void onScreenView(String path, String description, String type, Map<String, String> customData,
			String contentGroup) throws IllegalWebtrendsParameterValueException {
		if (!configured) throw new IllegalWebtrendsParameterValueException("ConfigureDC not called");
		if (path == null || path.length() == 0) throw new IllegalWebtrendsParameterValueException("empty path");
		Log.i("Webtrends", "screen view " + path + " | " + description + " | " + type + " | " + contentGroup);
	}
}
