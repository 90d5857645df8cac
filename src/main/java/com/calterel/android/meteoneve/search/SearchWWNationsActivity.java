/*
 * Lists nations for the "continent" extra. A tap on the row with _id "IT" goes through the regions
 * and provinces screens; any other nation goes straight to the snow list for that nation code. A
 * RESULT_OK from either path is relayed with placeid and type, and the activity finishes.
 */
package com.calterel.android.meteoneve.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calterel.android.meteoneve.R;
import com.calterel.android.meteoneve.data.Utils;

import java.util.List;
import java.util.Map;

public class SearchWWNationsActivity extends Activity {

	private ListView nationlist;
	List<Map<String, String>> list;

	private int REQUEST_CODE_SEARCH = 101;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_search);
		String continent = getIntent().getStringExtra("continent");

		list = Utils.getNations(this, continent, 4);
		// "resflag" fills R.id.Type and "nome" fills R.id.Region.
		String[] from = { "resflag", "nome" };

		nationlist = (ListView) findViewById(R.id.SearchPage);

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				list, R.layout.regions_row, from, new int[] { R.id.Type,
						R.id.Region });

		nationlist.setAdapter(adapter);

		nationlist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Bundle b = new Bundle();
						Intent i;
						// Rows use "_id" as the nation code, and each row needs one for this
						// comparison.
						if (list.get(pos).get("_id").equals("IT")) {

							i = new Intent(SearchWWNationsActivity.this,
									SearchRegionsActivity.class);
							b.putInt("querytype", 1);
						} else
							i = new Intent(SearchWWNationsActivity.this,
									SearchSnowActivity.class);

						// Set for both branches; SearchSnowActivity reads it as "nation".
						b.putString("nation", list.get(pos).get("_id"));

						i.putExtras(b);

						startActivityForResult(i, REQUEST_CODE_SEARCH);

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK with the matching request code closes this screen.
		switch (resultCode) {

		case RESULT_OK:
			if (requestCode == REQUEST_CODE_SEARCH) {

				Intent intent = new Intent();

				// Missing extras are relayed as 0.
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));

				setResult(RESULT_OK, intent);
				finish();

			}
			break;

		}

	}

}
