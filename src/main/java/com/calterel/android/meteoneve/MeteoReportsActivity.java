/*
 * Shows user weather reports for one place, read from the placeid extra, in a list with the
 * current time and the place name. onCreate and the refresh item run update_reports, which fetches
 * on a background thread with a MeteoData kept in a field and posts update_view to the UI thread
 * through the shared handler. The report-now area opens SendActivity with request code 0, and a
 * successful return reloads the reports with the same MeteoData and rebinds the list adapter.
 */
package com.calterel.android.meteoneve;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.meteoneve.data.Meteo;
import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.ui.MeteoAdView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MeteoReportsActivity extends SherlockActivity {

	private Handler handler;
	
	private Meteo meteo;
	
	MeteoData meteodata;
	SimpleAdapter adapter;
	/**
	 * Place whose reports are loaded; it stays 0 when the intent has no placeid extra.
	 */
	int placeid;
	
	ProgressDialog PDLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.activity_reports);
		
		// Set handler
		handler = new Handler();
		
		if (getIntent().hasExtra("placeid"))
			placeid = getIntent().getIntExtra("placeid", 0);
		
		PDLoading =new ProgressDialog(this);

		update_reports();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clear the menu
		menu.clear();			
		// Inflate the menu
		getSupportMenuInflater().inflate(R.menu.report_menu, menu);
		// Returning true shows the menu inflated from report_menu, where refresh is the only item
		// handled below.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.MENU_REFRESH:
			update_reports();
			return true;
		default:
			return false;
		}
	}

	private void showMessageOnWebsiteError(String error_message)
	{
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, and its Ok button finishes the activity.
			builder.setMessage(getResources().getText(R.string.warning_site)+" ["+error_message+"]")
			.setCancelable(false)
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MeteoReportsActivity.this.finish();
				}
			});
			if(error_message == null || error_message.equalsIgnoreCase("")) builder.setMessage(getResources().getText(R.string.warning_site));
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception e) {
			// Errors while showing the dialog are ignored
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Request code 0 comes from SendActivity. The reload runs off the UI thread, as
        // update_reports does, and reuses the meteodata that update_reports stored.
        if(requestCode == 0) {
            if(resultCode == RESULT_OK){
            	// A fresh loading dialog replaces the field for this reload and is dismissed by
            	// the posted callback.
            	PDLoading = ProgressDialog.show(this, "", "Caricamento", true);
				new Thread(){
					@Override
					public void run()
					{
						try {
							meteo = meteodata.getMeteoReports(placeid, true, getApplicationContext());
						} catch (final IOException ioe) {
							handler.post(new Runnable() 
							{
								public void run() 
								{
									showMessageOnWebsiteError(ioe.getMessage());
								}
							});			    	  
						}
						// Updating in UI thread
						handler.post(new Runnable() 
						{
							public void run() 
							{
								// An empty report list shows the reports_ko toast and keeps the
								// existing adapter.
								if(meteo.getReports().size()>0){
									List<Map<String, String>> list = meteo.getReports();
									String[] from = {"ora","reporter","temperatura","simbolo" };
									ListView lv = (ListView) findViewById(R.id.ListViewReports);
									// Each reports_row gets ora, reporter, temperatura and
									// simbolo, bound by position to the four view ids.
									adapter = new SimpleAdapter(getApplicationContext(),list,R.layout.reports_row,from, new int[] {R.id.DailyTime, R.id.DailyUser, R.id.DailyTemp, R.id.DailyIco});
									lv.setAdapter(adapter);		
								}else{
									Toast.makeText(MeteoReportsActivity.this, R.string.reports_ko, Toast.LENGTH_LONG).show();
								}
								if (adapter != null) adapter.notifyDataSetChanged();
								PDLoading.dismiss();
							}
						});
					}
				}.start();
            }
        }
    }
	
	private void runMeteoAds()
	{
		if(!MainActivity.plus){
			// Meteo Ads
			MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
			if(adview!=null && HomeActivity.tiscali_url!=null) {
				adview.setTiscaliParams(HomeActivity.tiscali_url);
			}
			adview.setAdRefresh(HomeActivity.adRefresh);
		}
	}

	
	/** Loading reports **/
	private void update_reports()
	{
		// Shown for the whole fetch and dismissed in the posted callback if it is still showing.
		PDLoading = ProgressDialog.show(this, "", getResources().getText(R.string.gps_info), true);
		
		new Thread(){
			@Override
			public void run()
			{
				// Initialize Looper
				Looper.prepare();
				
				try {
					// Kept in the field, onActivityResult reloads the reports with it
					meteodata = new MeteoData();
					meteo = meteodata.getMeteoReports(placeid, true, getApplicationContext());
				} catch (final IOException ioe) {
					handler.post(new Runnable() 
					{
						public void run() 
						{
							showMessageOnWebsiteError(ioe.getMessage());
						}
					});			    	  
				}	
				
				// Updating in UI thread
				handler.post(new Runnable() 
				{
					public void run() 
					{
						// update_view runs even if the fetch failed; with meteo still null, its
						// exceptions are caught inside it and only the ad setup takes effect.
						update_view();
						if (PDLoading.isShowing()) PDLoading.dismiss();
					}
				});
			}
		}.start();
	}
	
	private void update_view()
	{
		// Current time in the device time zone, shown by the clock view.
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		
		// Any exception in this block, such as a missing view or a null meteo, is swallowed, and
		// the screen keeps whatever was set before it.
		try {
			LinearLayout ll_reportnow = (LinearLayout) findViewById(R.id.ll_reportnow);
			ll_reportnow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent send = new Intent (MeteoReportsActivity.this, SendActivity.class);
					Bundle b_send = new Bundle();
					b_send.putString("city", (String) meteo.getLocalita().get("nome"));
					send.putExtras(b_send);
					// Request code 0 is the value onActivityResult checks to reload after a report
					// is sent.
					startActivityForResult(send, 0);
				}
			});
			TextView tv_time = (TextView) findViewById(R.id.ReportClock);
			// %k gives the hour 0-23 padded with a space and %M the minutes, so 9:05 shows as "
			// 9:05".
			tv_time.setText(today.format("%k:%M"));
	    	if(meteo.getLocalita().get("nome")!=null){
	    		TextView tv = (TextView) findViewById(R.id.Location);
	    		tv.setText((String) meteo.getLocalita().get("nome"));
	    	}
			// Report utenti
			if(meteo.getReports()!=null && meteo.getReports().size()>0){
				List<Map<String, String>> list = meteo.getReports();
				String[] from = {"ora","reporter","temperatura","simbolo" };
				int[] to = { R.id.DailyTime, R.id.DailyUser, R.id.DailyTemp, R.id.DailyIco };
				ListView lv = (ListView) findViewById(R.id.ListViewReports);
				// The fixed background color is applied only below Gingerbread.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
					lv.setBackgroundColor(0xff1a80e5);
				}
				adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.reports_row, from, to);
				lv.setAdapter(adapter);	
			}else{
				Toast.makeText(this, R.string.reports_ko, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			//Nothing to do
		}

		runMeteoAds();
	}
}
