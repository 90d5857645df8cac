/*
 * Lists regions from Utils.getRegions. A tap opens SearchProvinceActivity with the tapped row's
 * "rid" as the "region" extra. A RESULT_OK coming back from that chain is relayed with its placeid
 * and type, and this activity then finishes.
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

import com.calterel.android.meteoneve.R;
import com.calterel.android.meteoneve.data.Utils;

import java.util.List;
import java.util.Map;

public class SearchRegionsActivity extends Activity {

	private ListView regionlist;
	ProgressDialog PDLoading = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(getResources().getText(R.string.search_regions));
		setContentView(R.layout.activity_search);
		PDLoading = new ProgressDialog(this);
		final List<Map<String, String>> list = Utils.getRegions(this, 4);  
		// Order matters: "nome" fills R.id.Region and "restype" fills R.id.Type.
		String[] from = { "nome", "restype" };

		regionlist = (ListView) findViewById(R.id.SearchPage);
		

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				list, R.layout.regions_row, from, new int[] { R.id.Region,
						R.id.Type });

		regionlist.setAdapter(adapter);

		regionlist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Bundle b = new Bundle();
						Intent i = new Intent(SearchRegionsActivity.this,
								SearchProvinceActivity.class);
						// SearchProvinceActivity reads this value back under the "region" key.
						b.putString("region", list.get(pos).get("rid"));
						b.putInt("querytype", 4);
						i.putExtras(b);
						// 101 is the request code matched in onActivityResult.
						startActivityForResult(i, 101);
						}
					});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK closes this screen; a cancel from a child leaves the region list showing.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 101) {

				Intent intent = new Intent();

				// Relays the child's values, using 0 for any missing extra.
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
