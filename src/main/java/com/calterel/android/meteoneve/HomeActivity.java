/*
 * Shows the snow and weather situation for one place on the home screen and lets the user reach
 * the other screens. The place comes from launch extras, from the first saved favourite or from a
 * location lookup, and is held in the placeid and type fields. MeteoUpdateTask fetches a Meteo
 * object off the UI thread into the meteo field, then renders it with Update_views and sets up the
 * ad view back on the UI thread. Child activities started with REQ_CODE_SEARCH return a new place
 * through onActivityResult, which starts another update. Location lookups query the city on a
 * worker thread and post their dialogs, toasts and follow-up tasks through handler.
 */
package com.calterel.android.meteoneve;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.meteoneve.data.AppRater;
import com.calterel.android.meteoneve.data.Meteo;
import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.data.MeteoGPSHelper;
import com.calterel.android.meteoneve.data.MeteoLocation;
import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchActivity;
import com.calterel.android.meteoneve.ui.MeteoAdView;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Classe principale di gestione della schermata principale.
 */
public class HomeActivity extends SherlockActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Same object as this, kept for calls that take a Context from inside prepareTiscaliParms.
	 */
	final Context ctx = this;
    /**
     * Consecutive ids from Menu.FIRST, used both when items are added in onPrepareOptionsMenu and
     * when they are matched in onOptionsItemSelected.
     */
    private static final int MENU_PREFERITI = Menu.FIRST;
    private static final int MENU_SEGNALA = Menu.FIRST+1;
    private static final int MENU_CERCA = Menu.FIRST+2;
	private static final int MENU_POSIZIONE = Menu.FIRST+3;
    private static final int MENU_REFRESH = Menu.FIRST+4;
    private static final int MENU_WEBCAM = Menu.FIRST+5;
    private static final int MENU_BOLLETTINI = Menu.FIRST+6;
	private static final int MENU_PREFERENZE = Menu.FIRST+7;
    SharedPreferences prefs;
    private String TAG = "MeteoNeveHome";
    private LocationManager lm;
    ProgressDialog GEOLoc;
    private boolean location;
    private Handler handler;
    private boolean menu_skip_favourite;
    /**
     * onActivityResult refreshes for this request code only when the result is RESULT_FIRST_USER.
     */
    private int REQ_CODE_UPDATE = 100;
    /**
     * Shared by the favourites, search and bulletin screens, so any of them can hand back a
     * placeid and type through onActivityResult.
     */
    private int REQ_CODE_SEARCH = 101;
    /**
     * A result code that, for a REQ_CODE_SEARCH request, makes onActivityResult run the device
     * location lookup instead of reading a place from the result.
     */
    private int RESULT_POSITION = 5;
    /**
     * Null until the first fetch finishes or a Meteo arrives in the launch extras; several
     * branches of onActivityResult close the activity while it is still null.
     */
    private Meteo meteo;
    /**
     * placeid and type choose what MeteoUpdateTask fetches, so they must be set before a task is
     * started.
     */
    int placeid;
    String place = "";
    int type;
    /**
     * Ad refresh interval in milliseconds; runMeteoAds overwrites it when the data carries
     * "advrefresh", and being static, the last value carries over to later instances.
     */
    public static int adRefresh = 15000;
    /**
     * Written by prepareTiscaliParms and read by runMeteoAds, which skips the ad setup while it is
     * null.
     */
    public static String tiscali_url;
    
    static Boolean firstStart = true;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_base_home);
        
        firstStart = true;
        

		// inizializza la traccia WebTrends
		WebtrendsConfigurator.ConfigureDC(this);
		// A tracking failure is only logged, so the screen still loads.
		try {
			WebtrendsDataCollector.getInstance().onScreenView("/MeteoNeve/HomeActivity", "Situazione Meteo", "View", null, "Screens");
		} catch (IllegalWebtrendsParameterValueException e) {
			Log.d("WebTrendsTracking", "Errore: " + e.getMessage());
		}

		// Rate Me
        AppRater.app_launched(this);
        
		// Created on the UI thread here, so Runnables posted from the location worker threads run
		// on the main thread.
		handler = new Handler();
        GEOLoc = new ProgressDialog(HomeActivity.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any preference change re-renders the screen through onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        List<Map<String,String>> favoriti = Utils.getFavourites(this, true);
        
        // A non-zero placeid in the launch intent means the caller already holds the data: the
        // Meteo extra is rendered directly and no fetch is made.
        if (this.getIntent().getIntExtra("placeid", 0) != 0) {
            placeid= this.getIntent().getIntExtra("placeid", 0);
            type= this.getIntent().getIntExtra("type", 0);
            meteo = (Meteo)this.getIntent().getSerializableExtra("meteo");
            Update_views();
        } else {
            if (favoriti.size() > 0) {
                // Favourite ids and types are stored as strings; a non-numeric value throws
                // NumberFormatException here.
                placeid=Integer.valueOf(favoriti.get(0).get("id")).intValue();
                type=Integer.valueOf(favoriti.get(0).get("type")).intValue();
                // When the first favourite has id 0 the bulletin list is opened, yet the update
                // task below still runs for id 0.
                if (placeid == 0) {
    				// Se il primo preferito ha id 0, di default apriamo la lista dei Bollettini Neve
                	Intent i = new Intent(this, MeteoBollettiniActivity.class);
            		startActivityForResult(i,REQ_CODE_SEARCH);
                }
                new MeteoUpdateTask(this).execute();
            } else {
				// Se l'utente non ha specificato preferiti, apriamo di default la lista dei Bollettini Neve
            	Intent i = new Intent(this, MeteoBollettiniActivity.class);
        		// If the user backs out of this list while meteo is still null, onActivityResult
        		// finishes the activity.
        		startActivityForResult(i,REQ_CODE_SEARCH);
            }
        }
    }
  // Testo del pulsante del giorno: nome e numero su due righe
  public String calendarbutton(int days) {
  	// Returns the day name and day number for today plus the given offset, split over two lines;
  	// for an offset of 2 on a Monday the 3rd, "Wed 3" becomes "Wed\n3", with the day name
  	// depending on the locale.
  	Calendar c = Calendar.getInstance();
  	c.add(Calendar.DATE, days);
      String text = DateFormat.format("EEE d", c.getTime()).toString();
      return text.replace(" ", "\n");
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu){
  	// The menu is cleared and rebuilt each time it is shown, so the webcam entry follows the meteo
  	// loaded at that moment.
  	menu.clear();
  	// Orders run from 1 to 8 in the order the items are added; removing the webcam item leaves a
  	// gap at 6.
  	int menuitemorder = 1;
  	
  	MenuItem menu_preferiti = menu.add(0,MENU_PREFERITI,menuitemorder++,getResources().getText(R.string.menu_favourites));
  	menu_preferiti.setIcon(android.R.drawable.ic_menu_myplaces).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	MenuItem menu_segnala = menu.add(0,MENU_SEGNALA,menuitemorder++,getResources().getText(R.string.menu_reports));
	menu_segnala.setIcon(R.drawable.ic_action_segnala).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	MenuItem menu_cerca = menu.add(0,MENU_CERCA,menuitemorder++,getResources().getText(R.string.menu_search));
	menu_cerca.setIcon(android.R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    
	MenuItem menu_posizione = menu.add(0,MENU_POSIZIONE,menuitemorder++,getResources().getText(R.string.menu_position));
	menu_posizione.setIcon(android.R.drawable.ic_menu_mylocation);
    
	MenuItem menu_refresh = menu.add(0,MENU_REFRESH,menuitemorder++,getResources().getText(R.string.menu_refresh));
	menu_refresh.setIcon(R.drawable.ic_action_refresh);
    
    MenuItem menu_webcam = menu.add(0,MENU_WEBCAM,menuitemorder++,getResources().getText(R.string.menu_webcam));
    menu_webcam.setIcon(android.R.drawable.ic_menu_camera);
    // The webcam entry stays only when the place's "hasWebcam" is "1". If meteo is still null the
    // exception is swallowed and the entry stays.
    try {
    	if ((meteo.getLocalita().get("hasWebcam") == null) || !meteo.getLocalita().get("hasWebcam").equals("1")) {
    		menu.removeItem(MENU_WEBCAM);
    	}
    } catch (Exception ex) {}
    
    MenuItem menu_bollettini = menu.add(0,MENU_BOLLETTINI,menuitemorder++,getResources().getText(R.string.menu_bollettini));
    menu_bollettini.setIcon(android.R.drawable.ic_menu_camera);
    
    MenuItem menu_settings = menu.add(0,MENU_PREFERENZE,menuitemorder++,getResources().getText(R.string.menu_pref));
    menu_settings.setIcon(android.R.drawable.ic_menu_preferences);
    
  	return super.onPrepareOptionsMenu(menu);
  }
  
	/**
	 * Opens the hourly detail for the given day offset (0 to 5 from the day buttons), passing the
	 * loaded meteo and placeid; the "type" extra is always 4.
	 */
	public void passToHours(int days, int type) {
		
		Intent i = new Intent(this, HoursDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("meteo", meteo);
        b.putInt("placeid", placeid);
		b.putInt("day", days);
		b.putInt("type", 4);
		i.putExtras(b);
		startActivity(i);
	}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) { 
      // Handle item selection
      switch (item.getItemId()) {
          // Launched for a result so that the favourite picked there comes back through
          // onActivityResult and triggers an update.
          case MENU_PREFERITI:
              Intent favourites = new Intent(this, FavouritesActivity.class);
              this.startActivityForResult(favourites,REQ_CODE_SEARCH);
              return true;
          case MENU_CERCA:
              Intent search = new Intent(this, SearchActivity.class);
              this.startActivityForResult(search,REQ_CODE_SEARCH);
              return true;
          // Not launched for a result; changes made there reach this screen through the preference
          // listener.
          case MENU_PREFERENZE:
              Intent settings = new Intent(this,PreferencesActivity.class);
              this.startActivity(settings);
              return true;
        // Hands the current meteo and placeid to the reports screen; meteo may still be null
        // there.
        case MENU_SEGNALA:
            Intent segnala = new Intent(this, MeteoReportsActivity.class);
            Bundle b_report = new Bundle();
            b_report.putSerializable("meteo", meteo);
            b_report.putInt("placeid", placeid);

            segnala.putExtras(b_report);
            this.startActivity(segnala);
            return true;
        case MENU_POSIZIONE:
            // Without mobile or Wi-Fi data the lookup is skipped and checkData shows the toast.
            if (checkData()) {
	            // An indeterminate dialog stays up until one of the posted Runnables below
	            // dismisses it.
	            GEOLoc = ProgressDialog.show(this,"",getResources().getText(R.string.gps_position),true);
		    	final MeteoGPSHelper.LocationResult locationResult = new MeteoGPSHelper.LocationResult(){
		    	    @Override
		    	    public void gotLocation(final Location location) {
		    	    	// getCity can throw IOException, so it runs on a fresh worker thread
		    	    	// rather than in the location callback.
		    	    	new Thread() {
			    	        public void run() {
			    	        	
			    	        	// Toasts and dialogs of this lookup are posted to the UI thread through
			    	        	// handler, as this worker thread's Looper never runs.
			    	        	Looper.prepare();

			    	        	MeteoLocation meteoloc = null;
				      			double PosLat = location.getLatitude();
				      			double PosLon = location.getLongitude();
				      			MeteoData meteolocdata = new MeteoData();
				      			try {
									meteoloc = meteolocdata.getCity(PosLat,PosLon,getApplicationContext());
					      		} catch (final IOException e) {
					      			handler.post(new Runnable() {
					      			    @Override
					      			    public void run() {
					      			    	if(GEOLoc.isShowing()) GEOLoc.dismiss();
					      			    	showMessageOnWebsiteError(e.getMessage());
					      			    }
					      			});
					      			// Stops the worker thread; the posted error dialog closes the
					      			// activity when confirmed.
					      			return;
								}
				      			List<Map<String,String>> city = meteoloc.getLocations();
				      			if (city.size() > 0) {
				      				// placeid and type are written from the worker thread and read
				      				// later by the MeteoUpdateTask that the posted Runnable starts
				      				// on the UI thread.
				      				placeid=Integer.valueOf(city.get(0).get("id")).intValue();
				      				type=Integer.valueOf(city.get(0).get("type")).intValue();
				      				if (!menu_skip_favourite) Utils.putFavourites(Integer.parseInt(city.get(0).get("id")),getApplicationContext(),false, 3);
				      				// A matched place with id 0 cannot be fetched, so the user is
				      				// warned and sent to the search screen instead.
				      				if (placeid == 0) {
				      					handler.post(new Runnable() {
				      					    @Override
				      					    public void run() {
				      					    	if(GEOLoc.isShowing()) GEOLoc.dismiss();
				      					    	Toast.makeText(HomeActivity.this,getResources().getText(R.string.warning_loc_1)+String.valueOf(placeid)+getResources().getText(R.string.warning_loc_2),Toast.LENGTH_LONG).show();
				      					    	//Apriamo la ricerca
				      					    	Intent i = new Intent(HomeActivity.this, SearchActivity.class);
				      					    	startActivityForResult(i,REQ_CODE_SEARCH);
				      					    }
				      					});
				      				} else {
				      					handler.post(new Runnable() {
					    	                @Override
					    	                public void run() {
					    	                	if(GEOLoc.isShowing()) GEOLoc.dismiss();
					    	                	// The task is built and started inside the posted
					    	                	// Runnable because its constructor creates a
					    	                	// ProgressDialog, which needs the UI thread.
					    	                	new MeteoUpdateTask(HomeActivity.this).execute();		      				    	                	
					    	                }					    	        				
					    	        	});
				      				}
				      			} else {
				      				handler.post(new Runnable() {
				    	                @Override
				    	                public void run() {
				    	                	if(GEOLoc.isShowing()) GEOLoc.dismiss();
				    	                	Toast.makeText(HomeActivity.this,getResources().getText(R.string.warning_no_loc),Toast.LENGTH_LONG).show();
				    	                }					    	        				
				    	        	});
				      			}
			    	        }
		    	    	}.start();
		    	    }
		    	};
		    	// The callback above runs once MeteoGPSHelper delivers a location.
		    	MeteoGPSHelper position = new MeteoGPSHelper();
		    	position.getLocation(this, locationResult);
	    	}
	    	return true;
        case MENU_REFRESH:
            // Each update needs a new task, because an AsyncTask instance can be executed only
            // once.
            new MeteoUpdateTask(this).execute();
            return true;
        case MENU_WEBCAM:
            Intent webcam = new Intent(this, WebcamActivity.class);
            Bundle b = new Bundle();
            b.putInt("placeid", placeid);
            webcam.putExtras(b);
            this.startActivity(webcam);
            return true;
        case MENU_BOLLETTINI:
            Intent i = new Intent(this, MeteoBollettiniActivity.class);
    		startActivityForResult(i,REQ_CODE_SEARCH);
        	return true;
          default:
              return false;
      }
  }
  
  /**
   * Rebuilds the home header from the meteo field, reading snow values from getNeve() and the
   * current conditions from getSituazione().
   */
  private void Update_views() {
  	
  	// Any stored unit other than "c" shows the "temperaturaF" value.
  	String unit = prefs.getString("temp_unit_options", "c");
  	RelativeLayout item_baseview_neve = (RelativeLayout)this.findViewById(R.id.base_view);
    // Old views are removed before the header is inflated again, so repeated calls do not stack
    // headers.
    item_baseview_neve.removeAllViews();
    
	View child_header_neve = getLayoutInflater().inflate(R.layout.home_header_type4, null);
	item_baseview_neve.addView(child_header_neve);
      
      // Any failure, such as a null meteo, a missing map key or a non-numeric symbol, is logged
      // and stops the filling at that step; later views keep their layout defaults and later day
      // buttons get no listener.
      try {
      	// SUOLO - SIMBOLO SITUAZIONE
      	ImageView iv = (ImageView)findViewById(R.id.SituationSymbol);
      	// The "simbolo" value is parsed as an integer and used directly as a drawable resource id.
      	iv.setImageResource(Integer.parseInt((String) meteo.getSituazione().get("simbolo")));
          
    	// SUOLO - LOCATION
      	TextView tv = (TextView)findViewById(R.id.Location);
      	tv.setText((CharSequence) meteo.getLocalita().get("nome"));
          
      	// SUOLO - TEMPERATURE
      	TextView tv1 = (TextView)findViewById(R.id.Temperature);
      	if (unit.equals("c")) { tv1.setText((CharSequence) meteo.getSituazione().get("temperatura")); }
      	else { tv1.setText((CharSequence) meteo.getSituazione().get("temperaturaF")); }
          
      	// SUOLO - STATUS
      	TextView tv2 = (TextView)findViewById(R.id.Status);
      	tv2.setText(meteo.getDescrizione());
          
      	// SUOLO - LAST UPDATE
      	TextView tv3 = (TextView)findViewById(R.id.LastUpdate);
      	tv3.setText(getResources().getText(R.string.lastupdate_hours)+" "+meteo.getLastUpdate()+" - altitudine: "+ meteo.getLocalita().get("altitude") + " m.");
      	
      	// SUOLO - NEVE AL SUOLO
      	TextView tv4 = (TextView)findViewById(R.id.snow_gnd);
      	tv4.setText((CharSequence) meteo.getNeve().get("neveAlSuolo"));
      	
      	// SUOLO - QUALITA'
      	TextView tv5 = (TextView)findViewById(R.id.snow_qty);
      	tv5.setText((CharSequence) meteo.getNeve().get("qualita"));
      	
      	// SUOLO - IMPIANTI
      	tv5 = (TextView)findViewById(R.id.snow_lift);
      	// With "impianti_aperti" at "12" and "impianti_tot" at "20" this shows "Aperti: 12 su 20";
      	// an empty value shows "n/d", and a missing key throws into the catch below.
      	if (!meteo.getNeve().get("impianti_aperti").equals("")) {
      		tv5.setText("Aperti: " + meteo.getNeve().get("impianti_aperti") + " su " + meteo.getNeve().get("impianti_tot"));
      	} else {
      		tv5.setText("n/d");
      	}
      	
      	// SUOLO - AGGIORNAMENTO BOLLETTINO
      	TextView tv6 = (TextView)findViewById(R.id.snow_update);
      	tv6.setText((CharSequence) meteo.getNeve().get("update"));
      	
      	// SUOLO - KM AA
      	tv6 = (TextView)findViewById(R.id.snow_km);
      	// Same rule as the lifts: an empty "km_aperti" shows "n/d".
      	if (!meteo.getNeve().get("km_aperti").equals("")) {
      		tv6.setText("Aperti: " + meteo.getNeve().get("km_aperti") + " / Totali: " + meteo.getNeve().get("km_tot"));
      	} else {
      		tv6.setText("n/d");
      	}
          
    	// Six buttons cover day offsets 0 to 5, each labelled by calendarbutton and opening the
    	// hourly detail for its offset.
    	Button days0 = (Button)findViewById(R.id.firstday);
		days0.setText(calendarbutton(0));
    	days0.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	passToHours(0,type);
              }
          });
          
    	Button days1 = (Button)findViewById(R.id.secondday);
		days1.setText(calendarbutton(1));
    	days1.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	passToHours(1,type);
              }
          });
          
    	Button days2 = (Button)findViewById(R.id.thirdday);
		days2.setText(calendarbutton(2));
    	days2.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
	          	passToHours(2,type);
              }
          });
    	
    	Button days3 = (Button)findViewById(R.id.fourthday);
		days3.setText(calendarbutton(3));
    	days3.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	passToHours(3,type);
              }
          });
    	
    	Button days4 = (Button)findViewById(R.id.fifthday);
		days4.setText(calendarbutton(4));
    	days4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	passToHours(4,type);
            }
        });

    	Button days5 = (Button)findViewById(R.id.sixthday);
		days5.setText(calendarbutton(5));
    	days5.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
          	passToHours(5,type);
          }
      });

      } catch (Exception e) {
          Log.d("HomeData", "Errore durante il recupero / associazione dati nella HomeActivity.");
      }
      
  }
  
  // Mostra l'errore del sito; alla conferma chiude la home
	private void showMessageOnWebsiteError(String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.warning_site))
			.setCancelable(false)
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       });
			
			// Both branches show the same warning_site text.
			if (message == null || message.equalsIgnoreCase("")) {
				builder.setMessage(getResources().getText(R.string.warning_site));
			}
			
			AlertDialog alert = builder.create();
			alert.show();
		} catch(Exception ex) {}
	}

	/**
	 * Fetches the situation for placeid and type into the outer meteo field, then refreshes the
	 * views and the ads on the UI thread. Each instance is built on the UI thread and runs once.
	 */
	public class MeteoUpdateTask extends AsyncTask<String, Void, Boolean> {
		private Context context;
	    private ProgressDialog dialog;
	    
	    public MeteoUpdateTask(Activity activity) {
           context = activity;
           // Built here and not in onPreExecute, so the constructor must run on the UI thread.
           dialog = new ProgressDialog(context);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	       dialog.setMessage(getResources().getText(R.string.gps_info));
	       dialog.show();
	   }
	    @Override
	    protected Boolean doInBackground(String... args) {
	    	try {
                MeteoData meteodata = new MeteoData();
                // On IOException meteo keeps its previous value and the error dialog is posted to
                // the UI thread; the method still returns true, so onPostExecute re-renders
                // whatever meteo holds.
                meteo = meteodata.getSituazione(placeid,true,getApplicationContext(),type);
	    	} catch (final IOException ioe) {
	    		runOnUiThread(new Runnable() {
		                public void run() {
		            	showMessageOnWebsiteError(ioe.getMessage());
		                }
		        });
	    	}
            return true;
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean success) {
	       // The check avoids dismissing a dialog that is already gone.
	       if (dialog.isShowing()) {
	           dialog.dismiss();
	       }
	       Update_views();
	       // Must run before runMeteoAds, which does nothing until tiscali_url is set; the
	       // returned string is discarded.
	       prepareTiscaliParms();
	       try {
	    	   runMeteoAds();
	       } catch (Exception e) {
	    	   Log.d(TAG, "Errore avvio Ads");
	       }
	    }
	}
	
    /**
     * Sets the location field from whether the network location provider is enabled.
     */
    public void checkGps() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location=false;
        } else {
            location=true;
        }
    }

    /**
     * Returns true only when mobile or Wi-Fi data is connected, otherwise shows a toast and
     * returns false; every location lookup is gated on it.
     */
    private boolean checkData() {
		ConnectivityManager connec = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean data = false;
		try {
		    // Either mobile or Wi-Fi being connected counts. A device without one of them has no
		    // info for it. If a lookup throws, the method returns false without showing a toast.
		    NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if(!((mobile != null && mobile.isConnected()) | (wifi != null && wifi.isConnected()))) { 
		        Toast.makeText(this,getResources().getText(R.string.data_conn_disabled),Toast.LENGTH_LONG).show();
		    } else {
		    	data = true;
		    }
		} catch (Exception e) {}
		return data;
	}

	/**
	 * Fires for any key, not only the temperature unit.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		Update_views();
	}
	
	/**
	 * Builds the ad query string from the place in meteo, the carrier name and, when available,
	 * the last known network location. The stored tiscali_url lacks the "&rnd" timestamp that only
	 * the returned string carries.
	 */
	private String prepareTiscaliParms(){
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("http://ads.example/mobile.jsp?mpo=app_html5"+"&mpt="+"app.mobile/appandroidneve-320x50-head");
    		
    		/** ultima posizione nota **/
    		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    		// May be null when the provider has no fix yet; the GPS parameters are then left out.
    		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			/** regione **/
			sb.append("&rg="+Utils.getRegionId((String) meteo.getLocalita().get("lid"),ctx));
			sb.append("&pr="+meteo.getLocalita().get("pid"));
			sb.append("&cm="+URLEncoder.encode((String) meteo.getLocalita().get("nome"), "UTF-8"));
			// Degree signs and "C" are removed, so "12°C" becomes "12".
			sb.append("&temp="+((String) meteo.getSituazione().get("temperatura")).replace("°", "").replace("C", ""));
			
			// Humidity comes from the first slot of the first forecast day, and is added only when
			// present.
			if (meteo.getForecast().get(0).get(0).get("umidita") != null) {
				sb.append("&um="+meteo.getForecast().get(0).get(0).get("umidita").replace("°", "").replace("C", "").replace("%", ""));
			}
			
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			// Spaces are removed from the carrier name, so "My Carrier" becomes "MyCarrier".
			sb.append("&op="+carrierName.replace(" ",""));
			
           	if (location != null) {
           		
            	  Geocoder gcd = new Geocoder(ctx, Locale.getDefault());

            	  try {
            	  // At most one address is requested; an empty list adds none of the address
            	  // parameters.
            	  List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            	  if (addresses.size() > 0) {
            		  String region = "";
            		  // recuperiamo la regione
            		  if(addresses.get(0).getAdminArea()!=null){
            		  // The first three letters of the admin area, upper-cased: "Lombardia" gives
            		  // "LOM". An area shorter than three letters throws, and the inner catch
            		  // drops the remaining address parameters.
            		  region = addresses.get(0).getAdminArea().substring(0, 3).toUpperCase();
            		  if(region.equals("EMI"))region = "EMR";
            		  }
            		  sb.append("&gpsrg="+region);
            		  sb.append("&gpscm="+URLEncoder.encode(String.valueOf(addresses.get(0).getSubAdminArea()), "UTF-8"));
            		  String ad_province = Utils.getProvinceId(addresses.get(0).getSubAdminArea(),ctx);
            		  if(ad_province!="") sb.append("&gpspr="+ad_province);
            	  }
           	  } catch (Exception e) {}
           	  // Keeps the first five characters of each coordinate, e.g. 45.46423 becomes "45.46"
           	  // and -7.6868 becomes "-7.68"; a shorter one, such as 45.0, is kept whole.
           	  String lat = String.valueOf(location.getLatitude()), lon = String.valueOf(location.getLongitude());
           	  sb.append("&gpscoo="+lat.substring(0,Math.min(5,lat.length()))+";"+lon.substring(0,Math.min(5,lon.length())));
			}
           	// Stored before the timestamp is appended, so the ad view gets the URL without "&rnd".
           	tiscali_url = sb.toString();
			sb.append("&rnd="+String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
		}
		// On an exception before tiscali_url is assigned, the field keeps its previous value and
		// the partial string is returned.
		return sb.toString();
	}
	
	/**
	 * Skipped when MainActivity.plus is true, when the layout has no ad view or when
	 * prepareTiscaliParms has not yet set tiscali_url.
	 */
	private void runMeteoAds(){
		if(!MainActivity.plus){
	     	MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
	     	if(adview!=null && tiscali_url!=null){
		       	adview.setTiscaliParams(tiscali_url);
		       	// "advrefresh" is read as an Integer in seconds: 30 becomes 30000 ms.
		       	if(meteo.getAdv().get("advrefresh")!=null) adRefresh= ((Integer) meteo.getAdv().get("advrefresh")).intValue()*1000;
		       	adview.setAdRefresh(adRefresh);
	     	}
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // Branches are picked by request code and result code together; an unmatched pair falls to
	   // the last branch.
	   if (resultCode==RESULT_FIRST_USER && requestCode==REQ_CODE_UPDATE) {
		   new MeteoUpdateTask(this).execute();
	   } else if (resultCode==RESULT_OK && requestCode == REQ_CODE_SEARCH) {
		   // A result sent with RESULT_OK must carry an Intent with the place extras.
		   placeid=data.getIntExtra("placeid",0);
		   type=data.getIntExtra("type",0);
		   new MeteoUpdateTask(this).execute();
	   } else if (resultCode==RESULT_CANCELED && requestCode == REQ_CODE_SEARCH) {
		   
		   	// Backing out before any data was loaded leaves nothing to show, so the home closes.
		   	if(meteo == null)
		   		finish();
		   
	   } else if (resultCode==RESULT_POSITION && requestCode == REQ_CODE_SEARCH) {
           // Same lookup as the position menu item, except that when no place matches and meteo is
           // still null the search screen is reopened.
           if (checkData()) {
	            GEOLoc = ProgressDialog.show(this,"",getResources().getText(R.string.gps_position),true);
		    	final MeteoGPSHelper.LocationResult locationResult = new MeteoGPSHelper.LocationResult(){
		    	    @Override
		    	    public void gotLocation(final Location location) {
		    	    	new Thread() {
			    	        public void run() {
			    	        	Looper.prepare();
			    	        	MeteoLocation meteoloc = null;
				      			double PosLat = location.getLatitude();
				      			double PosLon = location.getLongitude();
				      			MeteoData meteolocdata = new MeteoData();
				      			try {
				      			meteoloc = meteolocdata.getCity(PosLat,PosLon,getApplicationContext());
				      			} catch (final IOException e) {
					      			handler.post(new Runnable() {
					      			    @Override
					      			    public void run() {
					      			    	if(GEOLoc.isShowing()) GEOLoc.dismiss();
					      			    	showMessageOnWebsiteError(e.getMessage());
					      			    }
					      			});
					      			return;
								}
				      			List<Map<String,String>> city = meteoloc.getLocations();
				      			if (city.size() > 0) {
				      				placeid=Integer.valueOf(city.get(0).get("id")).intValue();
				      				type=Integer.valueOf(city.get(0).get("type")).intValue();
				      				if (!menu_skip_favourite) Utils.putFavourites(Integer.parseInt(city.get(0).get("id")),getApplicationContext(),false, 3);
				      				if (placeid == 0) {
				      					handler.post(new Runnable() {
				      					    @Override
				      					    public void run() {
				      					    	if(GEOLoc.isShowing()) GEOLoc.dismiss();
				      					    	Toast.makeText(HomeActivity.this,getResources().getText(R.string.warning_loc_1)+String.valueOf(placeid)+getResources().getText(R.string.warning_loc_2),Toast.LENGTH_LONG).show();
				      					    	//Apriamo la ricerca
				      					    	Intent i = new Intent(HomeActivity.this, SearchActivity.class);
				      					    	startActivityForResult(i,REQ_CODE_SEARCH);
				      					    }
				      					});
				      				} else {
				      					handler.post(new Runnable() {
					    	                @Override
					    	                public void run() {
					    	                	if(GEOLoc.isShowing()) GEOLoc.dismiss();
					    	                	new MeteoUpdateTask(HomeActivity.this).execute();		      				    	                	
					    	                }					    	        				
					    	        	});
				      				}
				      			} else {
				      				handler.post(new Runnable() {
				    	                @Override
				    	                public void run() {
				    	                	if(GEOLoc.isShowing()) GEOLoc.dismiss();
				    	                	Toast.makeText(HomeActivity.this,getResources().getText(R.string.warning_no_loc),Toast.LENGTH_LONG).show();
				    	                	//Apriamo la ricerca
				    	                	if(meteo == null) {
				    	                		Intent i = new Intent(HomeActivity.this, SearchActivity.class);
												startActivityForResult(i,REQ_CODE_SEARCH);
				    	                	}
				    	                }					    	        				
				    	        	});
				      			}
			    	        }
		    	    	}.start();
		    	    }
		    	};
		    	MeteoGPSHelper position = new MeteoGPSHelper();
		    	position.getLocation(this, locationResult);
	       }
	    } else {
	    	// An unknown result with no data loaded shows a warning and closes the home.
	    	if(meteo == null) {
	    		Toast.makeText(this,getResources().getText(R.string.warning_loc_1)+place+getResources().getText(R.string.warning_loc_2),Toast.LENGTH_LONG).show();
		    	finish();
	    	}
	    }
	}
}
