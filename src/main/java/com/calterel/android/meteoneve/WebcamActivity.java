/*
 * Shows the webcams of one place as an image grid. onCreate shows a progress dialog and starts a
 * worker thread that fetches the place's data through MeteoData. The result is handed to the main
 * thread through handler, which copies each webcam's url into RemoteImages, builds the grid and
 * opens WebCamView for a tapped image. The destroyed flag set in onDestroy stops a late result
 * from touching the finished screen.
 */
package com.calterel.android.meteoneve;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.meteoneve.data.Meteo;
import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.ui.ImageAdapter;
import com.calterel.android.meteoneve.ui.WebCamView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WebcamActivity extends SherlockActivity {

	private Meteo meteo;

	/**
	 * Image URLs in the same order as webcam, so a grid position indexes both.
	 */
	private String[] RemoteImages;

	private int nImages;

	private ProgressDialog dialog;
	private Handler handler;
	/** Set when the screen goes, so that a late answer of the fetch no longer touches it. */
	private boolean destroyed;

	List<Map<String, String>> webcam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Place id from the intent; 0 when the extra is absent.
		final int placeid = getIntent().getIntExtra("placeid", 0);
		final MeteoData meteodata = new MeteoData();
		dialog = ProgressDialog.show(WebcamActivity.this, "",
				"Recupero informazioni in corso...", true);
		handler = new Handler();
		Thread retrieve = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// GET data from web
				try {
					// On an IOException meteo stays null, so the posted block's getWebcams call
					// throws and its catch shows the connection toast. With webcam still null, the
					// list check then also ends the activity.
					meteo = meteodata.getWebcams(placeid,
							getApplicationContext());
				} catch (IOException e) {

					showMessageOnWebsiteError(e.getMessage());

					finish();
				}
				handler.post(new Runnable() {
					public void run() {
						if (destroyed) return;

						try {
							webcam = meteo.getWebcams();
						} catch (Exception e1) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											"Attenzione: Connessione non disponibile",
											Toast.LENGTH_LONG).show();
									finish();
								}
							});
						}

						// A null or empty list shows webcam_ko and ends the activity before any
						// layout is set. Otherwise nImages is the list size: three entries fill
						// RemoteImages[0] to RemoteImages[2].
						if ((webcam != null) && (webcam.size() > 0)) {
							RemoteImages = new String[webcam.size()];
							nImages = webcam.size();
							for (int k = 0; k < nImages; k++)
								RemoteImages[k] = webcam.get(k).get("url");
						} else {
							Toast.makeText(WebcamActivity.this,
									R.string.webcam_ko, Toast.LENGTH_LONG)
									.show();
							finish();
							return;
						}

						// The grid layout is set only now; until then only the progress dialog is
						// on screen.
						setContentView(R.layout.webcamgrid);

						TextView tv = (TextView) findViewById(R.id.wc_location);
						tv.setText((CharSequence) meteo.getLocalita().get("nome"));

						GridView gridview = (GridView) findViewById(R.id.gridview);
						gridview.setAdapter(new ImageAdapter(
								getApplicationContext(), RemoteImages));
						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								// WebCamView gets every URL plus the tapped position, together
								// with that webcam's nome and descrizione.
								Intent i = new Intent(WebcamActivity.this,
										WebCamView.class);
								Bundle extras = new Bundle();
								extras.putSerializable("remoteimages",
										RemoteImages);
								extras.putInt("position", position);
								extras.putString("city", webcam.get(position)
										.get("nome"));
								extras.putString("description",
										webcam.get(position).get("descrizione"));
								i.putExtras(extras);
								startActivity(i);
							}
						});

						// The dialog is dismissed here on the success path. The failure paths end
						// the activity, and onDestroy dismisses it.
						dialog.dismiss();
					}
				});
			}
		};
		retrieve.start();

	}

	/**
	 * requestWindowFeature only takes effect if called before content is set, so this must run
	 * before setContentView.
	 */
	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The message is appended in brackets, e.g. timeout gives the warning text followed by
	 * [timeout]. A null or empty message gets the warning text alone, and Ok only closes the
	 * dialog.
	 */
	private void showMessageOnWebsiteError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getText(R.string.warning_site) + " ["
						+ message + "]").setCancelable(false)
				.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		if (message == null || message.equalsIgnoreCase(""))
			builder.setMessage(getResources().getText(R.string.warning_site));

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * destroyed is set first, so a result posted afterwards returns at once. Dismissing a dialog
	 * that is still showing keeps its window from outliving the activity.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;
		if (dialog.isShowing()) dialog.dismiss();
		System.gc();
		super.onDestroy();
	}

}
