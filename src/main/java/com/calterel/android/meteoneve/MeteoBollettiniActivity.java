/*
 * Shows a scrollable table of snow bulletins and lets the user pick a place, which is then
 * returned to the calling activity. onCreate starts update_bollettini, which fetches the bulletins
 * on a background thread with MeteoData and posts back to the UI thread through the shared
 * handler. When meteo is non-null, update_view rebuilds the table from its list of string maps.
 * Tapping a row, or a place chosen in the search or favourites screens, ends the activity with
 * placeid and type extras, while the position item ends it with result code 5. Refresh repeats the
 * fetch and replaces the table.
 */
package com.calterel.android.meteoneve;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.meteoneve.data.Meteo;
import com.calterel.android.meteoneve.data.MeteoData;
import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchActivity;
import com.calterel.android.meteoneve.ui.MeteoAdView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MeteoBollettiniActivity extends SherlockActivity {

	/**
	 * Menu item ids. onPrepareOptionsMenu also passes them as the order value, so items appear
	 * sorted by these numbers, and onOptionsItemSelected switches on them.
	 */
	private static final int MENU_PREFERITI 	= 1;
	private static final int MENU_CERCA 		= 3;
	private static final int MENU_POSIZIONE 	= 4;
	private static final int MENU_REFRESH		= 5;
	private static final int MENU_PREFERENZE 	= 6;

	/**
	 * Holds the last bulletins loaded successfully; it is written by the fetch thread and read on
	 * the UI thread after the handler post. It stays null until a first load succeeds, which
	 * onActivityResult and the fetch callback both test.
	 */
	private Meteo meteo;
	private Handler handler;
	/**
	 * Request code shared by the search and favourites screens, so onActivityResult treats a
	 * result from either one the same way.
	 */
	private int REQ_CODE_SEARCH = 101;
	
	MeteoData meteodata;
	SimpleAdapter adapter;
	int placeid;
	
	/**
	 * Loading dialog; update_bollettini replaces this instance with a shown one on every load, and
	 * the posted fetch callback dismisses it.
	 */
	ProgressDialog PDLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.activity_bollettini);
		
		// Set handler
		handler = new Handler();

		PDLoading =new ProgressDialog(this);

		update_bollettini();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A place picked in search or favourites is forwarded to this activity's own caller,
		// copying placeid and type, with 0 for any missing extra.
		if (resultCode==RESULT_OK && requestCode==REQ_CODE_SEARCH)
        {
    		Intent intent = new Intent();
    		intent.putExtra("placeid", data.getIntExtra("placeid", 0));
    		intent.putExtra("type", data.getIntExtra("type", 0));
    		setResult(RESULT_OK, intent);
        	finish();
        }
		else if(resultCode==RESULT_CANCELED && requestCode==REQ_CODE_SEARCH)
		{
			// Cancelling with nothing loaded leaves no table to return to, so the activity closes;
			// with bulletins already shown it stays open.
			if(meteo==null){	
				finish();
			}
		}
	}

	private void showMessageOnWebsiteError(String error_message)
	{
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The message is the site warning followed by the error text in brackets. The dialog
			// cannot be cancelled, so the user must press Ok, which finishes the activity.
			builder.setMessage(getResources().getText(R.string.warning_site)+" ["+error_message+"]")
			.setCancelable(false)
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MeteoBollettiniActivity.this.finish();
				}
			});
			// A null or empty message falls back to the plain warning, so no empty "[]" is shown.
			if(error_message == null || error_message.equalsIgnoreCase("")) builder.setMessage(getResources().getText(R.string.warning_site));
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception e) {
			// Errors while showing the dialog are ignored
		}
	}
	
	private void runMeteoAds()
	{
		// Ad setup is skipped entirely when MainActivity.plus is true; otherwise the ad view gets
		// the URL from HomeActivity when both exist, and the refresh setting from HomeActivity.
		if(!MainActivity.plus){
			// Meteo Ads
			MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
			if(adview!=null && HomeActivity.tiscali_url!=null) {
				adview.setTiscaliParams(HomeActivity.tiscali_url);
			}
			adview.setAdRefresh(HomeActivity.adRefresh);
		}
	}
	
	/** Loading bollettini **/
	private void update_bollettini()
	{
		// Indeterminate dialog shown for the whole fetch; the posted callback below dismisses it
		// whether or not data arrived.
		PDLoading = ProgressDialog.show(this, "", getResources().getText(R.string.gps_info), true);
		
		new Thread(){
			@Override
			public void run()
			{
				// Init Looper
				Looper.prepare();
				try {
					// This MeteoData is a local variable, so the field of the same name is not set
					// here.
					MeteoData meteodata = new MeteoData();
					// Only a successful call assigns meteo. On an IOException the previous value
					// stays, so a failed refresh redraws the earlier bulletins, while a failed
					// first load leaves null.
					meteo = meteodata.getBollettini(true, getApplicationContext());
				} catch (final IOException ioe) {
					// The error dialog is posted before the result callback below, so it is queued
					// first on the UI thread.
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
						// With null, the loading dialog is closed, a toast reports the failure and
						// the activity finishes.
						if(meteo!=null)
						{
							update_view();
							if (PDLoading.isShowing()) PDLoading.dismiss();
						}
						else
						{
							if (PDLoading.isShowing()) PDLoading.dismiss();
							Toast.makeText(MeteoBollettiniActivity.this, "Errore nel recupero dei bollettini", Toast.LENGTH_LONG).show();
							finish();
						}
					}
				});
			}
		}.start();
	}

	private void update_view()
	{
		// Text size used for every header and cell.
		int size_info	= 10;
		
		// Each map is one place, read through the keys nome, impianti_status, accumulo, update,
		// simbolo, max, min and lid.
		List<Map<String, String>> meteoloc = meteo.getBollettini();

		LinearLayout ll_root = (LinearLayout) findViewById(R.id.lv_container);
		
		// ScrollView
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams( new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) );
		
		// TableLayout
		TableLayout tableLayout = new TableLayout(this);
		tableLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// TableRow Header
		TableRow tableHeaderRow = new TableRow(this);
		tableHeaderRow.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Header cells are 40 pixels high, not scaled by density, and have weight 1 so the four
		// columns share the width equally.
		TableRow.LayoutParams cellHeader = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 40, 1);

		// -> String Header
		tableHeaderRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header));
		
		// Local
		TextView h_loc = new TextView(this);
		h_loc.setTextColor(Color.WHITE);
		h_loc.setPadding(10, 0, 0, 0);
		h_loc.setTextSize(size_info);
		h_loc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		h_loc.setText(getResources().getText(R.string.detail_loc));
		tableHeaderRow.addView(h_loc, cellHeader);
		
		// Imp
		TextView h_imp = new TextView(this);
		h_imp.setTextColor(Color.WHITE);
		h_imp.setTextSize(size_info);
		h_imp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		h_imp.setText(getResources().getText(R.string.detail_imp));
		tableHeaderRow.addView(h_imp, cellHeader);
		
		// Neve
		TextView h_neve = new TextView(this);
		h_neve.setTextColor(Color.WHITE);
		h_neve.setTextSize(size_info);
		h_neve.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		h_neve.setText(getResources().getText(R.string.detail_nevesuolo));
		tableHeaderRow.addView(h_neve, cellHeader);
		
		// Meteo
		TextView h_meteo = new TextView(this);
		h_meteo.setTextColor(Color.WHITE);
		h_meteo.setTextSize(size_info);
		h_meteo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		h_meteo.setText(getResources().getText(R.string.detail_meteo));
		tableHeaderRow.addView(h_meteo, cellHeader);
		
		// <- String Header	
		tableLayout.addView(tableHeaderRow);

		// Bollettini
		if(meteo!=null){
			// Adds one table row plus a 1-pixel separator for each bulletin, in list order.
			for(int i=0;i<meteoloc.size();i++)
			{
				// TableRow
				TableRow tableRow = new TableRow(this);
				tableRow.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				tableRow.setPadding(10, 10, 10, 10);
				
				// TableRow Params
				float s_scale = getResources().getDisplayMetrics().density;
				// Converts 40 density-independent pixels into pixels for the cell height: with
				// density 1.5 this gives 60, truncated to int below.
				float s_size = 40.0f * s_scale;
				TableRow.LayoutParams cellLp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, (int) s_size, 1);

				// -> String Bollettini
				
				// Local
				TextView tv0 = new TextView(this);
				tv0.setTextColor(Color.WHITE);
				tv0.setTextSize(size_info);
				tv0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				tv0.setText(meteoloc.get(i).get("nome"));
				tableRow.addView(tv0, cellLp);

				// Imp
				int resource_impianti = 0;
				boolean open = false;
				LinearLayout ll_imp = new LinearLayout(this);
				ll_imp.setOrientation(LinearLayout.VERTICAL);
				ll_imp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				ll_imp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ImageView impianti = new ImageView(this);
					// The status string "0" selects the closed icon and the Chiuso label; any
					// other string counts as open.
					if(meteoloc.get(i).get("impianti_status").equals("0")) { resource_impianti = R.drawable.impiantino;open = false;} else { resource_impianti = R.drawable.impiantisi;open = true;}
					impianti.setScaleType(ImageView.ScaleType.CENTER);
					impianti.setMaxWidth(45);
					impianti.setMaxHeight((int) s_size);
					impianti.setAdjustViewBounds(true);
					impianti.setImageResource(resource_impianti);
					impianti.setLayoutParams(new ViewGroup.LayoutParams(95, 80));
				ll_imp.addView(impianti, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv1 = new TextView(this);
				tv1.setTextColor(Color.WHITE);
				tv1.setTextSize(size_info);
				tv1.setIncludeFontPadding(false);
				tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				if(open){ tv1.setText("Aperto"); }else{ tv1.setText("Chiuso"); }
				ll_imp.addView(tv1, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tableRow.addView(ll_imp, cellLp);
				
				// Neve
				LinearLayout ll_neve = new LinearLayout(this);
				ll_neve.setOrientation(LinearLayout.VERTICAL);
				ll_neve.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				ll_neve.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv2 = new TextView(this);
				tv2.setTextColor(Color.WHITE);
				tv2.setTextSize(size_info);
				tv2.setText(meteoloc.get(i).get("accumulo"));
				ll_neve.addView(tv2, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv3 = new TextView(this);
				tv3.setTextColor(Color.WHITE);
				tv3.setTextSize(size_info);
				tv3.setText(meteoloc.get(i).get("update"));
				ll_neve.addView(tv3, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tableRow.addView(ll_neve, cellLp);
				
				// Meteo
				LinearLayout ll_meteo = new LinearLayout(this);
				ll_meteo.setOrientation(LinearLayout.HORIZONTAL);
				ll_meteo.setGravity(Gravity.CENTER_HORIZONTAL);
				ll_meteo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ImageView simbolo = new ImageView(this);
					simbolo.setScaleType(ImageView.ScaleType.CENTER);
					simbolo.setMaxWidth(95);
					simbolo.setMaxHeight((int) s_size);
					simbolo.setAdjustViewBounds(true);
					// The simbolo value is parsed as an int and used directly as a drawable
					// resource id.
					simbolo.setImageResource(Integer.parseInt(meteoloc.get(i).get("simbolo")));
					simbolo.setLayoutParams(new ViewGroup.LayoutParams(95, 270));
				ll_meteo.addView(simbolo, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Maximum stacked above minimum, next to the symbol; the max is drawn in red.
				LinearLayout ll_minmax = new LinearLayout(this);
				ll_minmax.setOrientation(LinearLayout.VERTICAL);
				ll_minmax.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				ll_minmax.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv4 = new TextView(this);
				tv4.setTextColor(Color.RED);
				tv4.setTextSize(size_info);
				tv4.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv4.setText(meteoloc.get(i).get("max"));
				ll_minmax.addView(tv4, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv5 = new TextView(this);
				tv5.setTextColor(0xFF8893FF);
				tv5.setTextSize(size_info);
				tv5.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv5.setText(meteoloc.get(i).get("min"));
				ll_minmax.addView(tv5, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ll_meteo.addView(ll_minmax, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
				tableRow.addView(ll_meteo, cellLp);

				// OnClickListener for the TableRow
				tableRow.setId(i);
				// The row's id was set to its list index just above, and the click listener uses
				// it to find its bulletin.
				tableRow.setClickable(true);
				// On tap, the bulletin's lid is read again from meteo at that moment and stored
				// through Utils.putFavourites with 4 as its last argument. It is then returned as
				// placeid with type 4 before the activity finishes.
				tableRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Favourites
						Utils.putFavourites(Integer.parseInt(meteo.getBollettini().get(v.getId()).get("lid")), getApplicationContext(), false, 4);
						// Close this activity
						Intent intent = new Intent();
						intent.putExtra("placeid", Integer.valueOf(meteo.getBollettini().get(v.getId()).get("lid")));
						intent.putExtra("type", 4);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				
				// <- String Bollettini

				// Adding TableRow to TableLayout
				tableLayout.addView(tableRow);
				
				// Separator
				View vi = new View(this);
				vi.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 1));
				// Thin line drawn between rows.
				vi.setBackgroundColor(Color.rgb(87, 140, 218));
				tableLayout.addView(vi);
			}
		}
		
		// TableLayout to the ScrollView
		sv.addView(tableLayout);
		// ScrollView to the linear
		ll_root.removeAllViews(); // the table of an earlier load goes
		ll_root.addView(sv);

		// Ads are set up only after the table is in place.
		runMeteoAds();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first keeps the five items from being added again each time the menu is
		// prepared.
		menu.clear();
		
		// Favourites is always in the action bar and search only if there is room; the other three
		// go to the overflow.
		menu.add(0, MENU_PREFERITI, MENU_PREFERITI, getResources().getText(R.string.menu_favourites)).setIcon(android.R.drawable.ic_menu_myplaces).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_CERCA, MENU_CERCA, getResources().getText(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_POSIZIONE, MENU_POSIZIONE, getResources().getText(R.string.menu_position)).setIcon(android.R.drawable.ic_menu_mylocation);
		menu.add(0, MENU_REFRESH, MENU_REFRESH, getResources().getText(R.string.menu_refresh)).setIcon(R.drawable.ic_action_refresh);
		menu.add(0, MENU_PREFERENZE, MENU_PREFERENZE, getResources().getText(R.string.menu_pref)).setIcon(android.R.drawable.ic_menu_preferences);
				
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case MENU_PREFERENZE:
			Intent settings = new Intent(this, PreferencesActivity.class);
			startActivity(settings);
			return true;
		case MENU_CERCA:
			Intent search = new Intent(this, SearchActivity.class);
			startActivityForResult(search, REQ_CODE_SEARCH);
			return true;
		case MENU_PREFERITI:
			Intent favourites = new Intent(this, FavouritesActivity.class);
			startActivityForResult(favourites, REQ_CODE_SEARCH);
			return true;
		case MENU_POSIZIONE:
	    	// Ends with result code 5 and no data intent, leaving it to the caller to act on that
	    	// code.
	    	setResult(5);
	        finish();
	        return true;
		case MENU_REFRESH:
			// Refresh reruns the fetch; update_view clears the old table before adding the new
			// one.
			update_bollettini();
			return true;
		default:
			// Unhandled items return false so normal menu processing continues.
			return false;	
		}
	}

}
