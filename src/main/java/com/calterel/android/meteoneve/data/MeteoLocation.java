package com.calterel.android.meteoneve.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The places the server found near a position, each a map with id and type. */
public class MeteoLocation {

	List<Map<String, String>> locations = new ArrayList<Map<String, String>>();

	public List<Map<String, String>> getLocations() {
		return locations;
	}
}
