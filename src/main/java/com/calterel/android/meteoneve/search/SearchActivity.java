/*
 * Lets the user pick a place in one of two ways: typing a name, which runs a prefix query on a
 * local SQLite database in the background and lists the matches, or tapping one of two fixed
 * sections. The same ListView swaps adapter and click listener on each edit. An empty filter shows
 * SectionsAdapter with the listener from setupSearchListener. Any other text shows cityAdapter,
 * whose cursor DataLoaderTask replaces when each query finishes. Picking a match saves it as a
 * favourite and returns placeid and type with RESULT_OK. The snow section starts nation browsing
 * and relays its result, and the position section returns RESULT_POSITION.
 */
package com.calterel.android.meteoneve.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.meteoneve.R;
import com.calterel.android.meteoneve.data.Utils;

public class SearchActivity extends SherlockActivity {

	/**
	 * Full path of the database file under the device data directory; the db field initializer
	 * joins it with DB_NAME.
	 */
	private static String DB_PATH = Environment.getDataDirectory()
			+ "/data/com.calterel.android.meteoneve/databases/";
	private static String DB_NAME = "calterel.jpg";

	private ListView search;
	/**
	 * SNOW and POSITION are row positions in the sections list, matched in setupSearchListener.
	 */
	private static final int SNOW = 0;
	private static final int POSITION = 1;
	/**
	 * Icons for the section rows, indexed by row position in SectionsAdapter.getView, so the array
	 * needs at least as many entries as the searchactivity string array.
	 */
	int[] type_sect = { R.drawable.snow, R.drawable.position };

	String[] sections;
	/**
	 * Opened as soon as the activity instance is built, before onCreate runs; openOrCreateDatabase
	 * creates an empty file if none exists.
	 */
	private SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
			DB_PATH + DB_NAME, null);

	private SimpleCursorAdapter cityAdapter;
	private String q;

	/**
	 * Request code used to recognise the result of the nation browser in onActivityResult.
	 */
	private int REQUEST_CODE_SEARCH = 101;
	/**
	 * Custom result code sent back when the position section is tapped; 5 differs from both
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	private int RESULT_POSITION = 5;

	ProgressDialog PDLoading = null;

	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.activity_search_autoc);
		// Leaving with the back button reports cancelled unless a later step overwrites this.
		setResult(RESULT_CANCELED);
		PDLoading = new ProgressDialog(this);

		// Captured by the text watcher so it can rebuild the sections list when the filter is
		// cleared.
		final String[] sections = getResources().getStringArray(
				R.array.searchactivity);

		final EditText filterLocation = (EditText) findViewById(R.id.SearchFilter);

		filterLocation.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

				// Runs after every edit, so each keystroke with text left starts a fresh query.
				if (filterLocation.getText().length() > 0) {
					search.setAdapter(cityAdapter);
					fillList(filterLocation.getText().toString());

					// Replaces the section-switch listener so taps now read rows from the cursor.
					search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							PDLoading.setCancelable(true);
							PDLoading.setIndeterminate(true);
							PDLoading.setMessage(getResources().getText(
									R.string.gps_info));
							PDLoading.show();
							Cursor cursor = cityAdapter.getCursor();
							if ((cursor != null)
									&& (cursor.moveToPosition(position))) {
								// Indices follow the SELECT order: column 1 is s.lid (alias id)
								// and column 8 is the literal '4', so autocomplete picks always
								// carry type 4.
								int placeid = Integer
										.valueOf(cursor.getString(1));
								int type = Integer
										.valueOf(cursor.getString(8));

								Utils.putFavourites(placeid,
										getApplicationContext(), false, type);

								Intent intent = new Intent();

								intent.putExtra("placeid", placeid);
								intent.putExtra("type", type);
								setResult(RESULT_OK, intent);
								PDLoading.dismiss();
								finish();
							}
						}
					});
				}

				else {
					// A cleared filter restores the sections list together with its own click
					// listener.
					search.setAdapter(new SectionsAdapter(SearchActivity.this,
							R.layout.sections_row, sections));

					setupSearchListener();

				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		search = (ListView) findViewById(R.id.SearchPage);

		search.setAdapter(new SectionsAdapter(SearchActivity.this,
				R.layout.sections_row, sections));

		setupSearchListener();

		// These names must match the column aliases in the DataLoaderTask query.
		final String[] arrayOfFrom = { "type", "citta", "provincia" };

		// arrayOfFrom e arrayOfTo devono avere lo stesso numero di elementi,
		// altrimenti va in crash.
		final int[] arrayOfTo = { R.id.Type, R.id.City, R.id.Province };

		// Starts with no cursor; onPostExecute supplies one once the first query finishes.
		cityAdapter = new SimpleCursorAdapter(this, R.layout.city_row, null,
				arrayOfFrom, arrayOfTo);

		cityAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			// For the Type view, sets the snow icon when column 8 is "4" and returns true so the
			// adapter skips its own binding. Any other view, or an exception, returns false and
			// leaves binding to SimpleCursorAdapter.
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				try {

					if (view.getId() == R.id.Type) {

						ImageView i = (ImageView) view;

						if (cursor.getString(8).equals("4")) {
							i.setImageResource(R.drawable.snow);
						}

						return true;
					}

				} catch (Exception e) {
				}

				return false;
			}

		});

	}

	private void setupSearchListener() {

		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				switch (position) {

				case SNOW: {
					Intent seas = new Intent(SearchActivity.this,
							SearchWWNationsActivity.class);
					Bundle b_seas = new Bundle();
					b_seas.putInt("querytype", 1);
					seas.putExtras(b_seas);
					startActivityForResult(seas, REQUEST_CODE_SEARCH);
					break;

				}

				case POSITION: {

					Intent intent = new Intent();

					// Returns an empty intent; the caller tells this choice apart only by the
					// custom result code.
					SearchActivity.this.setResult(RESULT_POSITION, intent);
					SearchActivity.this.finish();

					break;
				}

				}

			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is relayed; any other result leaves this activity open.
		switch (resultCode) {

		case RESULT_OK:
			if (requestCode == REQUEST_CODE_SEARCH) {

				Intent intent = new Intent();

				// Copies the child's values, with 0 standing in for any missing extra.
				intent.putExtra("placeid", data.getIntExtra("placeid", 0));
				intent.putExtra("type", data.getIntExtra("type", 0));
				setResult(RESULT_OK, intent);
				finish();

			}
			break;
		}

	}

	/**
	 * Row count comes from the array passed to super, but the labels come from this class's own
	 * copy of the same resource array.
	 */
	public class SectionsAdapter extends ArrayAdapter<String> {

		String[] sections = getResources()
				.getStringArray(R.array.searchactivity);

		public SectionsAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call instead of reusing convertView.
			View row = getLayoutInflater().inflate(R.layout.sections_row,
					parent, false);
			TextView label = (TextView) row.findViewById(R.id.Sections);
			label.setText(sections[position]);

			ImageView icon = (ImageView) row.findViewById(R.id.Type);
			icon.setImageResource(type_sect[position]);

			return row;
		}
	}

	private void fillList(String ricerca) {

		new DataLoaderTask().execute(ricerca);

	}

	private class DataLoaderTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String[] parametri) {

			// Doubles each single quote so a name like Sant'Anna becomes Sant''Anna and stays
			// inside the quoted LIKE literal.
			parametri[0] = parametri[0].replaceAll("\\'", "\\'\\'");

			// Prefix match on the snow place name. The LEFT JOIN keeps places whose province is
			// missing, with provincia null.
			q = "SELECT s._id, s.lid id, s.nome citta, l.nome localita, l.pid pid, l.nid nid, p.nome provincia, l.pid pid, '4' type " + 
				"FROM neve s, localita l LEFT JOIN province p ON l.pid=p.pid " + 
				"WHERE s.lid = l._id " + 
				"AND s.nome like '"	+ parametri[0] + "%' ORDER BY s.nome";

			// la query si mette in una stringa, q, e poi la si esegue con il
			// db.rawQuery.
			// questa è la query che esegue con l'autocompletamento

			return db.rawQuery(q, null);

		}

		protected void onPostExecute(Cursor cursor) {
			// Runs on the UI thread; changeCursor also closes the previous cursor.
			cityAdapter.changeCursor(cursor);
		}

	}

}
