/*
 * Shows one forecast entry in detail. A serialized Meteo arrives in the launching intent, and the
 * "day" and "orario" extras pick a list and an entry in its forecast. Each entry is a string map
 * whose values fill the text and image views. Preferences choose between the Celsius or Fahrenheit
 * keys and the km or knot keys. Symbol ids become text through getDescrizioneSimbolo, which scans
 * the Meteo's description list. Any exception while binding logs a message, shows a toast and
 * finishes the activity; ads are started afterwards unless plus mode is on.
 */
package com.calterel.android.meteoneve;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.meteoneve.data.Meteo;
import com.calterel.android.meteoneve.ui.MeteoAdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailActivity extends SherlockActivity {

	/**
	 * The outer list is indexed by day and the inner list by entry position; each map holds one
	 * entry's values under string keys such as "ora" and "temperatura".
	 */
	private ArrayList<List<Map<String, String>>> meteohour = null;
	private Meteo meteo = null;
	private String TAG = "CalteRelDetails";
	/**
	 * Placeholder shown when an optional value is null or empty.
	 */
	private String empty = "-";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final TextView tv_today = (TextView) findViewById(R.id.date);
		final TextView tv_time = (TextView) findViewById(R.id.time);
		final TextView tv_forecast = (TextView) findViewById(R.id.detail_forecast);
		final ImageView iv_situation = (ImageView) findViewById(R.id.SituationSymbol);
		final ImageView iv_flag = (ImageView) findViewById(R.id.Flag);

		final TextView tv_vis = (TextView) findViewById(R.id.value_vis);
		final TextView tv_prec = (TextView) findViewById(R.id.value_prec);
		final TextView tv_hum = (TextView) findViewById(R.id.value_hum);
		final TextView tv_uv = (TextView) findViewById(R.id.value_uv);
		final TextView tv_zero = (TextView) findViewById(R.id.value_zero);
		final TextView tv_temp = (TextView) findViewById(R.id.value_temp);
		final TextView tv_perc = (TextView) findViewById(R.id.value_perc);
		final TextView tv_press = (TextView) findViewById(R.id.value_press);
		final TextView tv_snow = (TextView) findViewById(R.id.value_snow);
		final TextView tv_wind = (TextView) findViewById(R.id.value_wind);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any temperature setting other than "c" selects the Fahrenheit keys below; wind switches
        // to knots only on the exact value "kn".
        final String unit = prefs.getString("temp_unit_options", "c");
        final String wind_unit = prefs.getString("wind_unit_options", "km");

		meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		meteohour = meteo.getForecast();

		// Both extras default to 0, so a missing extra selects the first day or the first entry.
		final int day = getIntent().getIntExtra("day", 0);
		final int pos = getIntent().getIntExtra("orario", 0);

		try {
			// "giorno" must be in dd/MM/yyyy form; a ParseException lands in the catch below and
			// closes the screen.
			final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

			// Formats the full weekday name and the day number, then upperFirst capitalises the
			// result, e.g. "monday 5" becomes "Monday 5".
			final String format_date = upperFirst(android.text.format.DateFormat.format("EEEE d", dateFormat
					.parse(meteohour.get(day).get(pos).get("giorno")).getTime())
					.toString());
			tv_today.setText(format_date);
			tv_time.setText(getResources().getString(R.string.detail_hours) + " "
					+ meteohour.get(day).get(pos).get("ora"));

			// With a non-empty "flag", the forecast text gains the flag's description, and the
			// flag value is used as a drawable name for the flag image; otherwise the flag image
			// keeps whatever the layout sets.
			if (meteohour.get(day).get(pos).get("flag") != null && !meteohour.get(day).get(pos).get("flag").equals("")) {
				tv_forecast.setText(getDescrizioneSimbolo(meteohour.get(day).get(pos).get("simboloint"), false) + " " + getDescrizioneSimbolo(meteohour.get(day).get(pos).get("flag"), true));
				iv_flag.setImageResource(getResources().getIdentifier("drawable/" + meteohour.get(day).get(pos).get("flag"), null, getPackageName()));
			}
			else {
				tv_forecast.setText(getDescrizioneSimbolo(meteohour.get(day).get(pos).get("simboloint"), false));
			}
			// "simbolo" must hold a drawable resource id as a decimal string; a non-number throws
			// NumberFormatException, which the catch handles.
			iv_situation.setImageResource(Integer.parseInt(meteohour.get(day).get(pos)
					.get("simbolo")));
			
			final String temp;
			if (unit.equals("c"))
				temp = meteohour.get(day).get(pos).get("temperatura");
			else
				temp = meteohour.get(day).get(pos).get("temperaturaF");
			String wind;
			if (wind_unit.equals("kn")) {
				// In knot mode the wind label text is swapped too, so that the unit shown matches
				// the value.
				final TextView label = (TextView) findViewById(R.id.det_wind);
		        label.setText(getResources().getText(R.string.meteo_detail_windkn));
				wind = meteohour.get(day).get(pos).get("windKN");
			} else
				wind = meteohour.get(day).get(pos).get("wind");

			if (meteohour.get(day).get(pos).get("visibilita") == null
					|| "".equals(meteohour.get(day).get(pos).get("visibilita")))
				tv_vis.setText(empty);
			else
				tv_vis.setText(meteohour.get(day).get(pos).get("visibilita"));
			if (meteohour.get(day).get(pos).get("precipitazioni") == null
					|| "".equals(meteohour.get(day).get(pos).get("precipitazioni")))
				tv_prec.setText(empty);
			else
				tv_prec.setText(meteohour.get(day).get(pos).get("precipitazioni"));
			if (meteohour.get(day).get(pos).get("umidita") == null
					|| "".equals(meteohour.get(day).get(pos).get("umidita")))
				tv_hum.setText(empty);
			else
				tv_hum.setText(meteohour.get(day).get(pos).get("umidita"));
			if (meteohour.get(day).get(pos).get("indiceuv") == null
					|| "".equals(meteohour.get(day).get(pos).get("indiceuv")))
				tv_uv.setText(empty);
			else
				tv_uv.setText(meteohour.get(day).get(pos).get("indiceuv"));
			if (meteohour.get(day).get(pos).get("quotazero") == null
					|| "".equals(meteohour.get(day).get(pos).get("quotazero")))
				tv_zero.setText(empty);
			else
				tv_zero.setText(meteohour.get(day).get(pos).get("quotazero"));
			tv_temp.setText(temp);
			// The perceived temperature shows "indicecalore" when present, else "windchill" or
			// "windchillF" to follow the temperature unit; unlike the fields above, none of these
			// fall back to the placeholder.
			if (meteohour.get(day).get(pos).get("indicecalore") == null){
				if (unit.equals("c"))
					tv_perc.setText(meteohour.get(day).get(pos).get("windchill"));
				else
					tv_perc.setText(meteohour.get(day).get(pos).get("windchillF"));
			}
			else
				tv_perc.setText(meteohour.get(day).get(pos).get("indicecalore"));
			tv_press.setText(meteohour.get(day).get(pos).get("pressione"));
			if (meteohour.get(day).get(pos).get("quotaneve") == null
					|| "".equals(meteohour.get(day).get(pos).get("quotaneve"))) {
				tv_snow.setText(empty);
			} else {
				tv_snow.setText(meteohour.get(day).get(pos).get("quotaneve"));
			}
			tv_wind.setText(wind);

		} catch (final Exception e) {
			Log.d(TAG, "Errore di associazione dati");
			Toast.makeText(this, "Errore associazione dati, contattare lo sviluppatore!", Toast.LENGTH_LONG).show();
	    	finish();
		}

		// Runs after binding even when the catch has already called finish.
		runMeteoAds();
	}

	/**
	 * Ads run only when not in plus mode. The URL parameters are applied only when both the view
	 * and the URL exist.
	 */
	private void runMeteoAds() {
        // The plus flag and the ad settings are static fields read from MainActivity and
        // HomeActivity.
        if (!MainActivity.plus) {
	        // Al termine del caricamento dei DATI, fare partire il consumo mediatico
	        final MeteoAdView adview = (MeteoAdView)findViewById(R.id.meteoadview);
	        if (adview != null && HomeActivity.tiscali_url != null)
	            adview.setTiscaliParams(HomeActivity.tiscali_url);
	        adview.setAdRefresh(HomeActivity.adRefresh);
        }
    }

	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The Up button (android.R.id.home) closes this screen and goes back to the previous one;
		// every other item goes to the superclass.
		boolean result = true;
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	result = true;
	        	break;
	
	        default:
	        	result = super.onOptionsItemSelected(item);        
        }
        return result;
	}

	/**
	 * An empty string is returned unchanged; otherwise the first character is uppercased and the
	 * rest lowercased, e.g. "TUESDAY 3" becomes "Tuesday 3".
	 */
	public static String upperFirst(String s) {
		return s.length() > 0 ? Character.toUpperCase(s.charAt(0))
				+ s.substring(1).toLowerCase() : s;
	}


	/**
	 * In symbol mode (flag false) ids above 100 lose 100, e.g. "103" becomes "3" while "100" stays
	 * "100". In flag mode the text "flag" is removed and the rest uppercased, e.g. "flagab"
	 * becomes "AB". A linear scan then keeps the last matching description. It returns "" when
	 * nothing matches or the list is empty. A non-numeric id in symbol mode throws
	 * NumberFormatException.
	 */
	public String getDescrizioneSimbolo(String id, boolean flag) {
		String descrizione = "";
		if (!flag) {
			int id_int = Integer.valueOf(id);
			if (id_int > 100) {
				id_int = id_int - 100;
			}
			id = String.valueOf(id_int);
		}
		else {
			id = id.replaceAll("flag", "").toUpperCase();
		}
		if (meteo.getDescrizioniSimboli().size() > 0) {
			for (int i = 0; i < meteo.getDescrizioniSimboli().size(); i++)
				if (meteo.getDescrizioniSimboli().get(i).getId().equals(id)) {
					descrizione = meteo.getDescrizioniSimboli().get(i).getDescrizione();
				}
			return descrizione;
		} else
			return descrizione;
	}

}
