/*
 * Final step of the search chain: lists snow places and returns the tapped one. The rows come
 * either from a name search, when a "city" extra is present, or from the nation, region and
 * province extras otherwise. A tap stores the place as a favourite and returns its placeid and
 * type with RESULT_OK, which each parent activity relays upward.
 */
package com.calterel.android.meteoneve.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calterel.android.meteoneve.R;
import com.calterel.android.meteoneve.data.Utils;

import java.util.List;
import java.util.Map;

public class SearchSnowActivity extends Activity {

	private ListView snowlist;
	List<Map<String, String>> list;
	ProgressDialog PDLoading = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(getResources().getText(R.string.search_snow));
		setContentView(R.layout.activity_search);
		String nationid = getIntent().getStringExtra("nation");
		String regionid = getIntent().getStringExtra("region");
		String provinceid = getIntent().getStringExtra("province");
		PDLoading = new ProgressDialog(this);
		// A city name takes precedence over the nation, region and province filters.
		if (getIntent().getStringExtra("city") != null) {
			// Strips trailing whitespace only, so "Aosta  " becomes "Aosta".
			String cityname = getIntent().getStringExtra("city").replaceAll(
					"\\s+$", "");
			list = Utils.getAllCities(this, cityname);
			if (list.size() == 0) {
				finish();
				// Uses the application context so the toast still shows after this activity
				// closes.
				Toast.makeText(getApplicationContext(),
						getResources().getText(R.string.search_noloc),
						Toast.LENGTH_LONG).show();
			}
		} else
			list = Utils.getSnow(this, nationid, regionid, provinceid);

		// Paired in order with R.id.Type, R.id.City and R.id.Province.
		String[] from = { "restype", "citta", "provincia" };

		snowlist = (ListView) findViewById(R.id.SearchPage);
		snowlist.setFastScrollEnabled(true);

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				list, R.layout.city_row, from, new int[] { R.id.Type,
						R.id.City, R.id.Province });

		snowlist.setAdapter(adapter);
		snowlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Each row needs numeric "id" and "type" strings, otherwise Integer.parseInt
				// throws NumberFormatException.
				Utils.putFavourites(
						Integer.parseInt(list.get(pos).get("id")),
						getApplicationContext(), false,
						Integer.parseInt(list.get(pos).get("type")));

				int placeid = Integer.parseInt(list.get(pos).get("id"));
				int type = Integer.parseInt(list.get(pos).get("type"));
				Intent intent = new Intent();

				intent.putExtra("placeid", placeid);
				intent.putExtra("type", type);
				// Parents read "placeid" and "type" from this intent with 0 as the default.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

}
