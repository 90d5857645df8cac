/*
 * Collects a weather observation from a form and posts it to the server. onCreate fills the form
 * from saved preferences and from the launching intent's city. It also sets up the weather-symbol
 * and visibility spinners and a city autocomplete backed by the localita table, then wires the
 * send button. A click starts a worker thread that saves name, email and zone, builds the form
 * pairs in nameValuePairs and calls postData, which stores the trimmed reply in risposta; the
 * worker then finishes the activity. onStop shows risposta, or a server-error toast, once send_ok
 * is set.
 */
package com.calterel.android.meteoneve;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.android.meteoneve.data.DataBaseHelper;
import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.data.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendActivity extends Activity {

	private static final String ICON_KEY = "icon";
	private static final String LABEL_KEY = "label";

	/**
	 * Filled in onCreate from R.array.forecast and read by index in step with ICONS, so the array
	 * needs at least as many entries as ICONS has (eleven).
	 */
	private static CharSequence[] LABELS;

	private static final int[] ICONS = { R.drawable.w1_big, R.drawable.w3_big,
			R.drawable.w8_big, R.drawable.w9_big, R.drawable.w10_big,
			R.drawable.w18_big, R.drawable.w11_big, R.drawable.w12_big,
			R.drawable.w13_big, R.drawable.w14_big, R.drawable.w17_big, };

	/**
	 * Server symbol codes, parallel to ICONS: spinner position 2 shows w8_big and sends 8.
	 */
	private static int[] symbolId = { 1, 3, 8, 9, 10, 18, 11, 12, 13, 14, 17 };

	/**
	 * Maps a visibility spinner position to the value sent; positions 0 to 5 send the same number.
	 */
	private static int[] visId = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Body of the last server reply, set by postData; null until a request has returned a
	 * response.
	 */
	String risposta;
	ProgressDialog SendProgress;

	List<NameValuePair> nameValuePairs;

	/**
	 * Set by the worker just before finish, so onStop reports the reply only after a send.
	 */
	boolean send_ok;

	Handler handler;

	SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);
		setTitle(getResources().getText(R.string.send_meteo));

		// City passed by the launching intent; if the extra is absent this is null and the field
		// stays empty.
		final String cityextra = this.getIntent().getStringExtra("city");

		final Button sendbutton = (Button) findViewById(R.id.Send);
		final AutoCompleteTextView city = (AutoCompleteTextView) findViewById(R.id.autocomplete_city);

		final Spinner simbolo = (Spinner) findViewById(R.id.SpinnerForecast);
		final EditText temp = (EditText) findViewById(R.id.Temperature);
		final EditText hum = (EditText) findViewById(R.id.Hum);
		final EditText pressure = (EditText) findViewById(R.id.Pressure);
		final EditText windstr = (EditText) findViewById(R.id.WindStr);
		final EditText winddir = (EditText) findViewById(R.id.WindDir);
		final EditText nome = (EditText) findViewById(R.id.userName);

		final Spinner vis = (Spinner) findViewById(R.id.SpinnerVisibility);
		final EditText alt = (EditText) findViewById(R.id.Alt);
		final EditText zone = (EditText) findViewById(R.id.Zone);
		final EditText email = (EditText) findViewById(R.id.userEmail);

		// Recupero email, username e zona
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Values saved by the worker on a previous send; empty strings on first use.
		String useremail = prefs.getString("useremail", "");
		String username = prefs.getString("username", "");
		String userzone = prefs.getString("zone", "");

		city.setText(cityextra);
		nome.setText(username);
		email.setText(useremail);
		zone.setText(userzone);

		// Icone tempo
		Resources res = getResources();
		LABELS = res.getTextArray(R.array.forecast);

		List<Map<String, Object>> forecast_list = new ArrayList<Map<String, Object>>();

		// One row map per icon; the from keys below bind the icon to spin_ico and the label to
		// spin_text.
		for (int i = 0; i < ICONS.length; i++) {
			forecast_list.add(createIconDetailListItemMap(ICONS[i], LABELS[i]));
		}

		String from[] = { ICON_KEY, LABEL_KEY };
		SimpleAdapter adapter = new SimpleAdapter(this, forecast_list,
				R.layout.spinner_rows, from, new int[] { R.id.spin_ico,
						R.id.spin_text });
		simbolo.setAdapter(adapter);

		// Spinner visibilita'
		ArrayAdapter<CharSequence> adapter_vis = ArrayAdapter
				.createFromResource(this, R.array.visibility,
						android.R.layout.simple_spinner_item);
		adapter_vis
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		vis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Colours the selected item's view, the spinner's first child, black each time a
			// choice is made.
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				((TextView) parentView.getChildAt(0)).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		vis.setAdapter(adapter_vis);

		// Autocomplete citta'
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(this,
				"calterel.jpg");

		final SQLiteDatabase db = myDbHelper.getReadableDatabase();
		// This cursor seeds the adapter with the table's columns, so getColumnIndexOrThrow can
		// find nome; once text is typed, the cursors from runQuery below take its place.
		String sql = "SELECT * FROM localita WHERE nome = \'" + "1"
				+ "\' ORDER by nome";
		Cursor c = db.rawQuery(sql, null);
		startManagingCursor(c);

		String[] from1 = { "nome" };
		int[] to1 = { R.id.row };

		SimpleCursorAdapter toponimi = new SimpleCursorAdapter(this,
				R.layout.autocomplete_text, c, from1, to1);

		toponimi.setStringConversionColumn(c.getColumnIndexOrThrow("nome"));

		// Each filter pass runs a prefix search with the text bound as an argument: typing Rom
		// queries nome like 'Rom%'. A null constraint yields no cursor.
		toponimi.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor = null;
				if (constraint != null) {
					String partialItemName = constraint.toString();
					String sql = "SELECT * FROM localita WHERE nome "
							+ "like ? ORDER by nome";
					cursor = db.rawQuery(sql,
							new String[] { partialItemName + "%" });
				}
				return cursor;
			}
		});

		// Filtering starts only once three characters are typed.
		city.setThreshold(3);
		city.setAdapter(toponimi);

		sendbutton.setOnClickListener(new View.OnClickListener() {
			// Name and email are the only required fields; every other field is sent as typed,
			// possibly empty. The progress dialog stays up until the worker dismisses it.
			@Override
			public void onClick(View v) {

				// Controllo campi obbligatori
				if (nome.getText().toString().equals("")
						|| email.getText().toString().equals("")) {
					Toast.makeText(
							SendActivity.this,
							getResources().getText(R.string.send_nofields),
							Toast.LENGTH_LONG).show();
					return;
				}

				SendProgress = ProgressDialog.show(SendActivity.this, "",
						getResources().getText(R.string.send_sendb), true);

				// Preference writes and the network call run off the main thread; Looper.prepare
				// gives this thread a message queue for Android calls that need one.
				new Thread() {
					@Override
					public void run() {

						Looper.prepare();

						// Salvo email, username e zona
						SharedPreferences.Editor editor = prefs.edit();
						// Saved before sending, so the next onCreate prefills these fields even if
						// the post then fails.
						editor.putString("useremail", email.getText()
								.toString());
						editor.putString("username", nome.getText().toString());
						editor.putString("zone", zone.getText().toString());
						editor.commit();

						// Metodo Post
						nameValuePairs = new ArrayList<NameValuePair>(14);
						nameValuePairs.add(new BasicNameValuePair("method",
								"sendSegnalazione"));
						// citta joins city and zone, e.g. city Bormio and zone Centro send Bormio
						// - Centro.
						nameValuePairs.add(new BasicNameValuePair("citta", city
								.getText().toString() + " - "
								+ zone.getText().toString()));
						// lid is looked up from the typed city name through Utils.getLocId.
						nameValuePairs.add(new BasicNameValuePair("lid", String
								.valueOf(Utils.getLocId(city.getText()
										.toString(), getApplicationContext()))));
						// Spinner positions are translated through symbolId and visId rather than
						// sent raw.
						nameValuePairs.add(new BasicNameValuePair("simbolo",
								String.valueOf(symbolId[simbolo
										.getSelectedItemPosition()])));
						nameValuePairs.add(new BasicNameValuePair(
								"temperatura", temp.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("umidita", hum
								.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("pressione",
								pressure.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("ventodir",
								winddir.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("ventoint",
								windstr.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("nome", nome
								.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("email", email
								.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("visibilita",
								String.valueOf(visId[vis
										.getSelectedItemPosition()])));
						nameValuePairs.add(new BasicNameValuePair("altitudine",
								alt.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("source",
								"android"));

						// Invio dati
						postData();

						// These steps run whether or not postData succeeded; send_ok must be set
						// before finish so that onStop reports the outcome.
						SendProgress.dismiss();
						db.close();
						send_ok = true;
						setResult(RESULT_OK);
						finish();
					}
				}.start();
			}

		});

	}

	/**
	 * Posts nameValuePairs form-encoded to the server URL with a trailing ?. On a protocol or IO
	 * error the exception is only logged and risposta keeps its earlier value, so a first failed
	 * send leaves it null. The connection manager is shut down either way.
	 */
	public void postData() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(MeteoData.getServerUrl(this) + "?");
		try {
			// Add your data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// request appends a newline to each line and trim drops it: a body OK becomes OK plus
			// a newline, then OK.
			risposta = request(response).trim();
		} catch (ClientProtocolException e) {
			Log.d("ilmete", "Eccezione: " + e.getMessage());
		} catch (IOException e) {
			Log.d("ilmete", "EccezioneIO: " + e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads the whole response body as text, line by line. Any exception, including a missing
	 * entity, makes it return the string Error instead.
	 */
	public static String request(HttpResponse response) {
		String result = "Error";
		try {
			InputStream in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				str.append(line + "\n");
			}
			in.close();
			result = str.toString();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reports the send after the activity stops. A null reply, or one starting with < (markup
	 * rather than a plain message), shows the fixed error text; any other reply, including Error
	 * from request, is shown as is.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (send_ok) {
			if (risposta == null || risposta.startsWith("<"))
				Toast.makeText(getApplicationContext(),
						"Errore del server. Riprova pi\ufffd tardi",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(), risposta,
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds one spinner row keyed by ICON_KEY and LABEL_KEY, the keys the SimpleAdapter reads.
	 */
	private Map<String, Object> createIconDetailListItemMap(int icon,
			CharSequence label) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ICON_KEY, icon);
		map.put(LABEL_KEY, label);
		return map;
	}

}
