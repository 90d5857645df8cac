/*
 * Lists the provinces of the region named by the "region" extra. A tap opens SearchSnowActivity
 * with nation "IT", that region and the tapped province's pid. When the snow list returns
 * RESULT_OK, the placeid and type are relayed to this activity's caller and it finishes.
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

public class SearchProvinceActivity extends Activity {

	String rid;
	Intent i;
	private ListView provincelist;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(getResources().getText(R.string.search_province));
		setContentView(R.layout.activity_search);
		rid = getIntent().getStringExtra("region");

		// Final so the click listener reads the same rows the adapter shows; each row must carry a
		// "pid" key.
		final List<Map<String, String>> list = Utils.getProvince(this,
				rid, 4);

		// Keys paired in order with R.id.Type and R.id.Region below.
		String[] from = { "type", "nome" };

		provincelist = (ListView) findViewById(R.id.SearchPage);

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				list, R.layout.regions_row, from, new int[] { R.id.Type,
						R.id.Region });
		provincelist.setAdapter(adapter);

		provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Bundle b = new Bundle();
				i = new Intent(SearchProvinceActivity.this,
						SearchSnowActivity.class);
				b.putString("nation", "IT");
				b.putString("region", rid);
				b.putString("province", list.get(pos).get("pid"));
				i.putExtras(b);
				// 101 is the request code checked in onActivityResult.
				startActivityForResult(i, 101);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK keeps the list open so another province can be chosen.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 101) {

				Intent intent = new Intent();

				// Missing extras fall back to 0.
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
