/*
 * Lists saved favourite places from Utils.getFavourites, plus a last row for adding one, and hands
 * the chosen place back to the caller as "placeid" and "type" result extras. Tapping a favourite
 * returns its id and type. Tapping the last row opens SearchWWNationsActivity and passes its
 * result back. A long press offers to set a place as default, which stores it and returns type 4,
 * or to delete it, which rebuilds the screen by calling onCreate again.
 */
package com.calterel.android.meteoneve;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.meteoneve.data.Utils;
import com.calterel.android.meteoneve.search.SearchWWNationsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouritesActivity extends SherlockActivity {
    private ListView favouriteslist;
    /**
     * Holds the same list the adapter shows, including the trailing add row, so a context menu
     * position indexes it directly.
     */
    List<Map<String, String>> contextlist = null;
    ProgressDialog PDLoading = null;
    protected int widgetId;
    /**
     * Request code that onActivityResult matches to recognise the search result.
     */
    private int REQ_CODE_SEARCH = 101;
    List<Map<String,String>> list;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourites);
        PDLoading = new ProgressDialog(this);
        final List<Map<String, String>> list = Utils.getFavourites(this, false);

        // Last row: entry for adding a new favourite
        final HashMap<String,String> map = new HashMap<String,String>();
        map.put("citta", (String) getResources().getText(R.string.favourites_add));
        map.put("provincia", (String) getResources().getText(R.string.favourites_howtodel));
        // The add row puts the emptypixel drawable in both image columns.
        map.put("restype", String.valueOf(R.drawable.emptypixel));
        map.put("predefined", String.valueOf(R.drawable.emptypixel));
        list.add(map);
        contextlist = list;

        // The keys map in order onto the City, Province, Type and Favourite views.
        String[] from = {"citta", "provincia", "restype", "predefined"};    
        favouriteslist = (ListView) findViewById(R.id.FavouritesList);

        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.favourites_row, from, new int[] {R.id.City, R.id.Province, R.id.Type, R.id.Favourite});
        favouriteslist.setAdapter(adapter); 
        
        registerForContextMenu(favouriteslist);
        
        favouriteslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Map<String,String> map = (Map<String, String>)favouriteslist.getItemAtPosition(position);
                // The add row is recognised by comparing its "citta" text with the favourites_add
                // string, not by its position.
                if (map.get("citta").equals(getResources().getText(R.string.favourites_add))) {
                    Intent search = new Intent(FavouritesActivity.this,SearchWWNationsActivity.class);
                    startActivityForResult(search,REQ_CODE_SEARCH);
                }
                else {
                    // Only saved places carry "id" and "type", which is why the add row has to be
                    // handled first.
                    int placeid = Integer.valueOf(map.get("id"));
                    int type = Integer.valueOf(map.get("type"));
                    Intent intent = new Intent();
                    intent.putExtra("placeid", placeid);
                    intent.putExtra("type", type);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }); 
    }

    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // We know that each row in the adapter is a Map
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The add row gets no menu, so item ids 0 and 1 only arrive for saved places.
        if (!contextlist.get(info.position).get("citta").equals(getResources().getText(R.string.favourites_add))) {
            menu.setHeaderTitle(contextlist.get(info.position).get("citta"));
            menu.add(0, 0, 0, getResources().getText(R.string.favourites_set));
            menu.add(0, 1, 0, getResources().getText(R.string.favourites_del));
        }
    }
    
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // The id set for the menu item
        if(item.getItemId()==0) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String listItemId = contextlist.get(info.position).get("id");
            // A row without an "id" value makes the default action do nothing.
            if (listItemId != null) {
                // The place is stored through putFavourites, then returned with type 4 instead of
                // its own type.
                Utils.putFavourites(Integer.parseInt(listItemId), this, true, 3);
                Intent intent = new Intent();
                intent.putExtra("placeid", Integer.parseInt(listItemId));
                intent.putExtra("type", 4);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        if (item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Deletion uses the "zid" key, not "id".
            String listItemId = contextlist.get(info.position).get("zid");
            Utils.delFavourites(listItemId, this);
            // Calling onCreate again reloads the favourites, sets the layout again and installs a
            // new adapter and ProgressDialog.
            onCreate(null);
        }
        // Reports every item as handled, whatever its id.
        return true;
    }
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A search that is not RESULT_OK leaves this screen open; missing extras are passed on as
        // 0.
        if(resultCode == RESULT_OK){
            if (requestCode == REQ_CODE_SEARCH){
                // Pass the place chosen in the search back to the caller
                Intent intent = new Intent();
                intent.putExtra("placeid", data.getIntExtra("placeid", 0));
                intent.putExtra("type", data.getIntExtra("type", 0));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
