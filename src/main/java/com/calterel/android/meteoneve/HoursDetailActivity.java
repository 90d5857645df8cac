/*
 * Shows the forecast slots of one day of a Meteo passed in the intent as a list, and opens the
 * detail of a tapped slot. The "day" extra travels unchanged into the DetailActivity intent,
 * together with the list position as "orario".
 */
package com.calterel.android.meteoneve;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.meteoneve.data.Meteo;

/**
 * Lists the slots of the "day" extra from the serialized Meteo: time, symbol and temperature in
 * the unit set in the preferences. A tap opens DetailActivity for that slot.
 */
public class HoursDetailActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hours);
		setTitle(getResources().getText(R.string.hours_title));

		final Meteo meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		final int day = getIntent().getIntExtra("day", 0);
		// Any stored value other than "c" selects the Fahrenheit key, so the row shows
		// temperaturaF.
		String unit = PreferenceManager.getDefaultSharedPreferences(this).getString("temp_unit_options", "c");
		String temp = unit.equals("c") ? "temperatura" : "temperaturaF";

		ListView lv = (ListView) findViewById(R.id.HoursList);
		// "day" must index an existing day of the forecast, and each slot map fills one row;
		// "simbolo" already holds a drawable id as a decimal string, so SimpleAdapter can show it
		// as the image.
		lv.setAdapter(new SimpleAdapter(this, meteo.getForecast().get(day), R.layout.hours_row,
				new String[] { "ora", "simbolo", temp }, new int[] { R.id.HourTime, R.id.HourIco, R.id.HourTemp }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(HoursDetailActivity.this, DetailActivity.class);
				i.putExtra("meteo", meteo);
				i.putExtra("day", day);
				// The list mirrors the day's slot list one to one, so the row position is the slot
				// index.
				i.putExtra("orario", position);
				startActivity(i);
			}
		});
	}
}
