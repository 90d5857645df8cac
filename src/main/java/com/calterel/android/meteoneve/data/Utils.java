/*
 * Static helpers that read and update a local SQLite database of places, snow locations, sea and
 * surf spots, highways and a favourites table, turning cursor rows into lists of String-to-String
 * maps. Each query method fetches a DataBaseHelper through getInstance with the same name argument
 * and runs one raw SQL statement. It then copies each row into a fresh map keyed by the query's
 * column aliases and closes the helper or database and the cursor. Drawable ids and numeric codes
 * are stored as strings so the maps stay String-valued, and literal type codes tag the kind of row
 * (0 city, 1 to 3 sea rows, 4 snow, 5 highway, 6 segment, 7 stop). Within this class only
 * getFavourites calls initDB before querying, and SQLException is rethrown except by getRegionId
 * and getProvinceId, which report it and return their default value.
 */
package com.calterel.android.meteoneve.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.calterel.android.meteoneve.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe di gestione delle utility relative all'utilizzo del
 * Database Helper Class
 */

public final class Utils
{
	/**
	 * Returns the _id of the first localita row whose nome equals city exactly, or the initial 0
	 * when no row matches.
	 */
	public static int getLocId(String city, Context ctx)
    {
    	int idlocalita=0;
    	
    	try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			// Each single quote in city is doubled so it stays inside the SQL string literal: the
			// regex \' matches one quote and the replacement writes two, so D'Aosta becomes
			// D''Aosta.
			Cursor c = db.rawQuery("SELECT _id FROM localita WHERE nome = '"+city.replaceAll("\\'", "\\'\\'")+"'; ", null);
			int Columnid = c.getColumnIndex("_id");
		   if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {
		    			idlocalita = c.getInt(Columnid);
		    		}
		    	}
		    	else {
		    		// An empty result only logs the location_notfound text; the method then falls
		    		// through and returns 0.
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();

    	} catch(SQLException sqle){

			throw sqle;

		}			
    	return idlocalita;	 
    }	
	
	/**
	 * Builds the favourites list from preferiti ordered by name; when starred is true only rows
	 * flagged predefined=1 are returned. Each map carries the row key as zid (the value
	 * delFavourites deletes by), the place id as id, the stored type, the display name as citta, a
	 * drawable id for the star or empty icon as predefined, and province or, failing that, nation
	 * as provincia.
	 */
	public static List<Map<String, String>> getFavourites(Context ctx, boolean starred)
    {
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_citta=0;
    	int Columnid_provincia=0;
    	int Columnid_nazione=0;
    	int Columnid_type=0;
    	int Columnid_predefined=0;
    	int Columnid_zid=0;
    	
    	// Runs initDB, which fetches the same helper and calls getDatabase on it, before any query
    	// in this method.
    	initDB(ctx);
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			Cursor c;
			if (starred)
			{
				// The LEFT JOINs keep favourites whose pid or nid has no match in province or
				// nazioni; those columns then come back null, which the provincia fallback below
				// depends on.
				c = db.rawQuery("SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, n.nome nazione, z.predefined predefined FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid WHERE predefined=1 ORDER by z.nome", null);
				Columnid = c.getColumnIndex("id");
				Columnid_zid = c.getColumnIndex("_id");
				Columnid_citta = c.getColumnIndex("citta");
		    	Columnid_type = c.getColumnIndex("type");
		    	Columnid_predefined = c.getColumnIndex("predefined");
		    	Columnid_provincia = c.getColumnIndex("provincia");
		    	Columnid_nazione = c.getColumnIndex("nazione");
			}
			else
			{
				// Differs from the starred query only by the missing WHERE predefined=1 filter;
				// the column lookups after both queries are identical.
				c = db.rawQuery("SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, n.nome nazione, z.predefined predefined FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid ORDER by z.nome", null);			
				Columnid = c.getColumnIndex("id");
				Columnid_zid = c.getColumnIndex("_id");
				Columnid_citta = c.getColumnIndex("citta");
		    	Columnid_type = c.getColumnIndex("type");
		    	Columnid_predefined = c.getColumnIndex("predefined");
		    	Columnid_provincia = c.getColumnIndex("provincia");
		    	Columnid_nazione = c.getColumnIndex("nazione");
			}

		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				String predefinedstr;
		    				String provnaz;
		    				// A new map per row is needed; reusing one map would make every list
		    				// entry the same object holding the last row's values.
		    				rowmap = new HashMap<String, String>();
		    				// The stored flag is turned into a drawable id rather than passed
		    				// through: 1 gives the favourites star resource, any other value gives
		    				// the empty pixel, both as decimal strings.
		    				if (c.getInt(Columnid_predefined) == 1)
		    				{
		    					predefinedstr = String.valueOf(R.drawable.preferiti);		    						
		    				}else{
		    				    predefinedstr = String.valueOf(R.drawable.emptypixel);
		    				}
		    				// restype is the same snow drawable id for every favourite, whatever
		    				// its stored type.
		    				rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));   
        					rowmap.put("id", c.getString(Columnid));
        					rowmap.put("zid", c.getString(Columnid_zid));
        					rowmap.put("citta", c.getString(Columnid_citta));
        					rowmap.put("predefined", predefinedstr);
        					/*Senza provincia si mostra la nazione*/
        					if (c.getString(Columnid_provincia) == null)
        					{
        						provnaz = c.getString(Columnid_nazione);
        					}else{
        						provnaz = c.getString(Columnid_provincia);
        					}
        					rowmap.put("provincia", provnaz);        					
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.favourites_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
		
	    } catch(SQLException sqle){
			throw sqle;

		}
    	
    	return rows; 
    }	
	
	/**
	 * Either marks the place whose neve lid is id as the default favourite (predefined true) or
	 * adds it to preferiti with the given type (predefined false). The name comes from neve and
	 * pid and nid from localita through a LEFT JOIN, so missing localita data yields null strings,
	 * which the INSERT concatenation writes as the text null. Returns true whenever no
	 * SQLException is raised, including when nothing was written.
	 */
	public static boolean putFavourites(int id, Context ctx, boolean predefined, int type)
    {
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor cr;
			cr = db.rawQuery("SELECT n.lid id, l.pid pid, l.nid nid, n.nome from neve n LEFT JOIN localita l ON n.lid = l._id where n.lid ="+id, null);
			int Columnid_nome = cr.getColumnIndex("nome");
			int Columnid_pid = cr.getColumnIndex("pid");
			int Columnid_nid = cr.getColumnIndex("nid");
			// With no neve row for id neither branch runs and preferiti is left unchanged.
			if (cr.getCount() > 0) {
	    		if  (cr.moveToFirst()) {
			    	String nome = cr.getString(Columnid_nome).replaceAll("\\'", "\\'\\'");
			    	String pid = cr.getString(Columnid_pid); 
			    	String nid = cr.getString(Columnid_nid); 			    	
			    	if (predefined)
			    	{
			    		// Every flag is cleared first, so afterwards only rows whose id equals the
			    		// argument carry predefined=1; if the place is not yet in preferiti, no
			    		// row ends up flagged.
			    		db.execSQL("UPDATE preferiti set predefined=0");
			    		db.execSQL("UPDATE preferiti set predefined=1 where id = '"+id+"'");			    		
			    	}else{
			    		// The duplicate check is per id and type pair, so one place can be stored
			    		// once for each type: with id 12 and type 4 already present, adding id 12
			    		// with type 1 still inserts.
			    		Cursor c = db.rawQuery("SELECT * from preferiti WHERE id="+id+" and type = "+type, null);
			    		if (c.getCount() < 1)
			    		{
							/*Il primo preferito inserito diventa il predefinito*/
							Cursor predefined_rows = db.rawQuery("SELECT * from preferiti WHERE predefined=1", null);
							int predefined_count = predefined_rows.getCount();
							predefined_rows.close();
							// The first favourite added becomes the default: with no flagged row
							// the count is 0 and the row is inserted with predefined 1; once one
							// row is flagged the count is 1 and later inserts get 0.
							if (predefined_count > 0) 
							{
								db.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined) VALUES ('"+id+"', '"+pid+"', '"+nid+"', '"+nome+"', '"+type+"', 0)");					
							}
							else
							{
								db.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined) VALUES ('"+id+"', '"+pid+"', '"+nid+"', '"+nome+"', '"+type+"', 1)");	
							}
			    		}
			    		c.close();
			    	}
	    		}
			}
			cr.close();
			
			myDbHelper.close();
			
	    } catch(SQLException sqle){
			throw sqle;
		}
		return true;
	}
	
	/**
	 * Deletes the preferiti row whose _id matches, that is the zid value produced by
	 * getFavourites, not the place id. Returns true whenever no SQLException occurs, even if no
	 * row matched.
	 */
	public static boolean delFavourites(String id, Context ctx)
    {
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			// The key is passed as a bound argument, so no quote doubling is needed here.
			db.execSQL("DELETE FROM preferiti WHERE _id = ?", new Object[] { id });
			myDbHelper.close();			
	    } catch(SQLException sqle) {
			throw sqle;
		}
		return true;
	}		
	
	/**
	 * Lists the localita rows of province pid ordered by name; the inner join with province drops
	 * localities whose pid has no province row. Each map gets the place id, name, province name,
	 * the snow drawable id and the fixed type "0".
	 */
	public static List<Map<String, String>> getCities(Context ctx, String pid) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_citta=0;
    	int Columnid_provincia=0;
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			// The query wraps pid in String.valueOf before doubling quotes, so a null pid becomes
			// the text null instead of throwing.
			Cursor c;
			/*Se mandi solo pid di una provincia*/
			c = db.rawQuery("SELECT localita._id as id, localita.nome as citta, province.nome as provincia FROM localita, province where localita.pid=province.pid and localita.pid='"+String.valueOf(pid).replaceAll("\\'", "\\'\\'")+"' ORDER by localita.nome", null);
			Columnid = c.getColumnIndex("id");
			Columnid_citta = c.getColumnIndex("citta");
			Columnid_provincia = c.getColumnIndex("provincia");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("id", c.getString(Columnid));      					
        					rowmap.put("citta", c.getString(Columnid_citta));
        					rowmap.put("provincia", c.getString(Columnid_provincia));
        					/*Riempimento della riga con l'immagine di default*/
        				    rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", "0");
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }
	
	/**
	 * Prefix search over snow locations: neve rows whose name starts with city, joined to localita
	 * and, through a LEFT JOIN, to the province, so places without a province return a null
	 * provincia. For city "Bor" the filter is LIKE 'Bor%'; under SQLite's default LIKE, ASCII
	 * letters match regardless of case, and a % or _ in city acts as a wildcard.
	 */
	public static List<Map<String, String>> getAllCities(Context ctx, String city) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_citta=0;
    	int Columnid_provincia=0;
    	int Columnid_type=0;
    	    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			/*Cerco una città*/
			c = db.rawQuery("SELECT s.lid as id, s.nome as citta, l.nome as localita, l.pid as pid, l.nid as nid, p.nome as provincia, l.pid as pid, 4 as type FROM neve AS s, localita AS l LEFT JOIN province p ON l.pid=p.pid WHERE s.lid = l._id AND s.nome like '"+city.replaceAll("\\'", "\\'\\'")+"%' ORDER BY s.nome", null);
			Columnid = c.getColumnIndex("id");
			Columnid_citta = c.getColumnIndex("citta");
			Columnid_provincia = c.getColumnIndex("provincia");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("id", c.getString(Columnid));      					
        					rowmap.put("citta", c.getString(Columnid_citta));
        					rowmap.put("provincia", c.getString(Columnid_provincia));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					// The literal type column is read as an int and turned back into text,
        					// so every row gets "4".
        					rowmap.put("type", String.valueOf(c.getInt(Columnid_type)));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }	
	
	/**
	 * Each map holds rid, the region name as nome, the literal type "4" and the snow drawable id
	 * as restype, in region-name order.
	 */
	public static List<Map<String, String>> getRegions(Context ctx, int type) 
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Map<String, String> rowmap = new HashMap<String, String>();
        int Columnid_lid=0;
        int Columnid_rid=0;
        int Columnid_nome=0;
        int Columnid_type=0;
               
        try{        	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			Cursor c;
			
			// Returns one row per Italian region (nid 'IT') that has at least one snow location.
			// GROUP BY l.rid collapses the duplicates. The lid column is always null, so the "lid"
			// key maps to null.
			c = db.rawQuery("SELECT null as lid, l.rid as rid, r.nome as nome, 4 as type FROM neve AS s, localita AS l, regioni as r WHERE s.lid = l._id AND l.nid = 'IT' AND l.rid = r.rid GROUP BY l.rid ORDER BY nome", null);
			Columnid_lid = c.getColumnIndex("lid");
			Columnid_rid = c.getColumnIndex("rid");
			Columnid_nome = c.getColumnIndex("nome");
			Columnid_type = c.getColumnIndex("type");				
			
			if (c != null) {
				if (c.getCount() > 0) {
					if  (c.moveToFirst()) {		    			
						do {
							rowmap = new HashMap<String, String>();
							rowmap.put("lid", c.getString(Columnid_lid));
							rowmap.put("rid", c.getString(Columnid_rid));
							rowmap.put("nome", c.getString(Columnid_nome));
							rowmap.put("type", c.getString(Columnid_type));        								
							/*Riempimento della riga con l'immagine di default*/
							rowmap.put("restype", String.valueOf(R.drawable.snow));							
							rows.add(rowmap);
						} while (c.moveToNext());
					}
				}
				else {
					// An empty result only logs the region_notfound text and returns the empty
					// list.
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.region_notfound));
				}
			} 
			myDbHelper.close();
			c.close();
		} catch(SQLException sqle) {
			throw sqle;
		}
		return rows;    	
	}
	
	/**
	 * Lists the provinces of region rid that contain at least one snow location, one map per
	 * province through GROUP BY l.pid, ordered by name. The maps hold only pid and nome, without
	 * restype or type.
	 */
	public static List<Map<String, String>> getProvince(Context ctx, String rid, int type) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Map<String, String> rowmap = new HashMap<String, String>();
        int Columnid_pid=0;
        int Columnid_nome=0;
               
        try{        	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;			
			/*Passandole l'id della regione ritorna le province associate a quella regione*/			
			c = db.rawQuery("SELECT l.pid as pid, p.nome as nome, 4 as type FROM neve AS s, localita AS l, province as p WHERE s.lid = l._id AND l.rid = '"+String.valueOf(rid).replaceAll("\\'", "\\'\\'")+"' AND l.pid = p.pid GROUP BY l.pid ORDER BY nome", null);
			
			Columnid_pid = c.getColumnIndex("pid");
			Columnid_nome = c.getColumnIndex("nome");
			
			if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("pid", c.getString(Columnid_pid));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.province_notfound));
		    	}
			} 			
						
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }	
	
	/**
	 * Reads the whole continenti table ordered by nome; the _id column is stored under the key
	 * nid, so callers read continent ids from nid.
	 */
	public static List<Map<String, String>> getContinents(Context ctx) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_nome=0;
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			c = db.rawQuery("SELECT * FROM continenti ORDER by nome", null);			
			Columnid = c.getColumnIndex("_id");
			Columnid_nome = c.getColumnIndex("nome");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("nid", c.getString(Columnid));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.continent_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }	
	
	/**
	 * Lists nations that have at least one snow location, grouped by nation id and ordered by
	 * name. Each map gets the code as _id, the nation name, and resflag, the drawable id of a flag
	 * whose resource name is the lower-cased code. getIdentifier returns 0 when no such drawable
	 * exists, so a nation without a flag gets resflag "0".
	 */
	public static List<Map<String, String>> getNations(Context ctx, String zid, int type) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_nome=0;
    	    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			Cursor c;	
			
			// GROUP BY n._id yields one row per nation even when it has many snow locations.
			c = db.rawQuery("SELECT l.nid as _id, n.nome as nome FROM neve AS s, localita AS l, nazioni AS n WHERE s.lid = l._id AND l.nid = n._id GROUP BY n._id ORDER BY n.nome", null);				
			Columnid = c.getColumnIndex("_id");
			Columnid_nome = c.getColumnIndex("nome");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("_id", c.getString(Columnid));
        					/*Bandiera della nazione ricavata dal codice*/
        					int res;
        					// Two codes cannot serve as resource names directly: do is a Java
        					// keyword, so no R field can be called do, and " g" contains a space,
        					// which resource names cannot hold; they map to dox and gg. The
        					// comparison is on the lower-cased code, so DO also matches.
        					if (c.getString(Columnid).toLowerCase().equals("do"))
        						res = ctx.getResources().getIdentifier("com.calterel.android.meteoneve:drawable/dox", null, null);
        					else if (c.getString(Columnid).toLowerCase().equals(" g"))
        						res = ctx.getResources().getIdentifier("com.calterel.android.meteoneve:drawable/gg", null, null);
        					else
        						res = ctx.getResources().getIdentifier("com.calterel.android.meteoneve:drawable/"+c.getString(Columnid).toLowerCase(), null, null);
        				    rowmap.put("resflag", String.valueOf(res));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.nation_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }
	
	/**
	 * Lists the localita rows of nation nid with the nation name, ordered by locality name; unlike
	 * getSnow, locations need no neve entry.
	 */
	public static List<Map<String, String>> getWWCity(Context ctx, String nid) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_citta=0;
    	int Columnid_nazione=0;
    	    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			c = db.rawQuery("SELECT localita._id as id, localita.nome as citta, nazioni.nome as nazione FROM localita, nazioni WHERE localita.nid=nazioni._id and localita.nid='"+String.valueOf(nid).replaceAll("\\'", "\\'\\'")+"' ORDER by localita.nome", null);
			Columnid = c.getColumnIndex("id");
			Columnid_citta = c.getColumnIndex("citta");
			Columnid_nazione = c.getColumnIndex("nazione");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("id", c.getString(Columnid));      					
        					rowmap.put("citta", c.getString(Columnid_citta));
        					rowmap.put("nazione", c.getString(Columnid_nazione));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }	
	
	/**
	 * Returns sea-related rows for one area: for nid "IT" they are filtered by province pid,
	 * otherwise by nation nid. type tells which table id comes from: "1" is a localita _id flagged
	 * mare=1, "2" a mari _id, "3" a surf_spot _id, so id must be read together with type. UNION
	 * also drops rows identical in all three columns.
	 */
	public static List<Map<String, String>> getSeas(Context ctx, String nid, String rid, String pid) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_type=0;
    	int Columnid_citta=0;
    	    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			// nid.equals is called on the argument, so nid must not be null; the match is
			// case-sensitive, so "it" takes the foreign branch.
			if (nid.equals("IT"))
			{
				String pidsql = String.valueOf(pid).replaceAll("\\'", "\\'\\'");
				// The Italian branch has no mari part, so its rows carry only types 1 and 3; the
				// join with province keeps only seaside places whose province exists.
				c = db.rawQuery("SELECT l._id as id, l.nome as citta, '1' as type from localita as l, province as p where mare=1 and l.pid='"+pidsql+"' and l.pid=p.pid UNION SELECT s._id as id, s.nome as citta, '3' as type from localita as l, surf_spot as s where l.pid='"+pidsql+"' and l._id=s.lid order by citta", null);
			}else{
				String nidsql = nid.replaceAll("\\'", "\\'\\'");
				// The one escaped nidsql value filters all three SELECTs of the UNION.
				c = db.rawQuery("SELECT l._id as id, l.nome as citta, '1' as type FROM localita as l WHERE l.mare = 1 AND l.nid = '"+nidsql+"' UNION SELECT m._id as id, m.nome as citta, '2' as type FROM localita as l, mari as m WHERE m.lid = l._id AND l.nid = '"+nidsql+"' UNION SELECT s._id as id, s.nome as citta, '3' as type FROM localita as l, surf_spot as s WHERE l._id = s.lid AND l.nid = '"+nidsql+"' ORDER BY nome ASC", null);
			}
			
			Columnid = c.getColumnIndex("id");
			Columnid_citta = c.getColumnIndex("citta");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("id", c.getString(Columnid));
        					rowmap.put("citta", c.getString(Columnid_citta));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			}		
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }
	
	/**
	 * Lists snow locations, neve joined to localita, for one area: by province pid when nid is
	 * "IT", else by nation nid. Maps carry the location id (neve.lid), the neve name as citta,
	 * pid, nid, type "4" and the snow drawable; provincia is built differently in each branch.
	 */
	public static List<Map<String, String>> getSnow(Context ctx, String nid, String rid, String pid) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_citta=0;
    	int Columnid_provincia=0;
    	int Columnid_localita=0;
    	int Columnid_pid=0;
    	int Columnid_nid=0;
    	int Columnid_type=0;
    	    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			if (nid.equals("IT"))
			{
				// The LEFT JOIN keeps locations whose province is missing; their province name
				// then reads null.
				c = db.rawQuery("SELECT s.lid as id, s.nome as citta, l.nome as localita, l.pid as pid, l.nid as nid, p.nome as provincia, l.pid as pid, 4 as type FROM neve AS s, localita AS l LEFT JOIN province p ON l.pid=p.pid WHERE s.lid = l._id AND l.pid = '"+String.valueOf(pid).replaceAll("\\'", "\\'\\'")+"' ORDER BY s.nome", null);
			}else{
				// Here the provincia column holds the nation name from nazioni, and no localita
				// name column is selected.
				c = db.rawQuery("SELECT s.lid as id, s.nome as citta, n.nome as provincia, l.pid as pid, l.nid as nid, 4 as type FROM neve AS s, localita AS l LEFT JOIN nazioni n ON n._id=l.nid WHERE s.lid = l._id AND l.nid = '"+nid.replaceAll("\\'", "\\'\\'")+"' ORDER BY s.nome", null);
			}
			
			Columnid = c.getColumnIndex("id");
			Columnid_citta = c.getColumnIndex("citta");
			Columnid_provincia = c.getColumnIndex("provincia");
			Columnid_pid = c.getColumnIndex("pid");
			Columnid_nid = c.getColumnIndex("nid");
			// The localita column exists only in the Italian query, where getColumnIndex finds it;
			// the foreign branch never reads this index.
			if (nid.equals("IT")) Columnid_localita = c.getColumnIndex("localita");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
        					rowmap.put("id", c.getString(Columnid));      					
        					rowmap.put("citta", c.getString(Columnid_citta));
        					rowmap.put("pid", c.getString(Columnid_pid));
        					rowmap.put("nid", c.getString(Columnid_nid));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					if (nid.equals("IT"))
        					{
        						// Italian rows join province and locality names with " - ":
        						// province P and locality L give "P - L", and a null province
        						// shows as "null - L".
        						rowmap.put("provincia", c.getString(Columnid_provincia)+" - "+c.getString(Columnid_localita));
        					}
        					else
        					{
        						rowmap.put("provincia", c.getString(Columnid_provincia));
        					}
        					rowmap.put("type", c.getString(Columnid_type));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }
	
	/**
	 * Lists every strade row ordered by its sigla code; the _id is selected as lid but stored
	 * under id, alongside sigla, nome, type "5" and the snow drawable id.
	 */
	public static List<Map<String, String>> getHighways(Context ctx) 
	{
    	List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid=0;
    	int Columnid_sigla=0;
    	int Columnid_nome=0;
    	int Columnid_type=0;
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			c = db.rawQuery("SELECT s._id as lid, s.sigla as sigla, s.nome as nome, 5 as type FROM strade as s ORDER BY sigla ASC", null);			
			Columnid = c.getColumnIndex("lid");
			Columnid_sigla = c.getColumnIndex("sigla");
			Columnid_nome = c.getColumnIndex("nome");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
		    				
		    				rowmap.put("id", c.getString(Columnid));
        					rowmap.put("sigla", c.getString(Columnid_sigla));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));
        					rows.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return rows; 
    }
	
	/**
	 * Lists every segment in tratti ordered by name, each with its parent highway id as idstrada
	 * and type "6"; the overload below narrows the same list to one highway.
	 */
	public static List<Map<String, String>> getHighwaySegment(Context ctx) 
	{
    	List<Map<String, String>> highways_seg = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid_id=0;
    	int Columnid_idstrada=0;
    	int Columnid_nome=0;
    	int Columnid_type=0;
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			c = db.rawQuery("SELECT t._id as tid, t.idstrada as idstrada, t.nome as nome, 6 as type FROM tratti as t ORDER BY nome ASC", null);			
			Columnid_id = c.getColumnIndex("tid");
			Columnid_idstrada = c.getColumnIndex("idstrada");
			Columnid_nome = c.getColumnIndex("nome");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
		    				rowmap.put("id", c.getString(Columnid_id));
		    				
        					rowmap.put("idstrada", c.getString(Columnid_idstrada));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));
        					
        					highways_seg.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return highways_seg; 
    }
	
	public static List<Map<String, String>> getHighwaySegment(Context ctx, int idstrada) 
	{
    	List<Map<String, String>> highways_seg = new ArrayList<Map<String, String>>();
    	Map<String, String> rowmap = new HashMap<String, String>();
    	int Columnid_id=0;
    	int Columnid_nome=0;
    	int Columnid_type=0;
    	
    	try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			// idstrada is an int, so concatenating it into the SQL needs no quoting.
			c = db.rawQuery("SELECT t._id as tid, t.nome as nome, 6 as type FROM tratti as t WHERE t.idstrada = "+idstrada+" ORDER BY nome ASC", null);			
			Columnid_id = c.getColumnIndex("tid");
			Columnid_nome = c.getColumnIndex("nome");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
		    				rowmap.put("id", c.getString(Columnid_id));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));
        					
        					highways_seg.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
		return highways_seg;
	}
	    
	 /**
	  * Lists the caselli rows of segment idtratto ordered by name, storing caselli._id, selected
	  * under the alias tid, as id and type "7".
	  */
	 public static List<Map<String, String>> getHighwayStop(Context ctx, int idtratto) 
	 {
		List<Map<String, String>> highways_stop = new ArrayList<Map<String, String>>();
	   	Map<String, String> rowmap = new HashMap<String, String>();
	    int Columnid_id=0;
	    int Columnid_nome=0;
	    int Columnid_type=0;
	    	    	
		try{     	
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();	
			Cursor c;
			
			c = db.rawQuery("SELECT c._id as tid, c.nome as nome, 7 as type FROM caselli as c WHERE c.idtratto = "+idtratto+" ORDER BY nome ASC", null);			
			Columnid_id = c.getColumnIndex("tid");
			Columnid_nome = c.getColumnIndex("nome");
			Columnid_type = c.getColumnIndex("type");
			
		    if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {		    			
		    			do {
		    				rowmap = new HashMap<String, String>();
		    				rowmap.put("id", c.getString(Columnid_id));
        					rowmap.put("nome", c.getString(Columnid_nome));
        					/*Riempimento della riga con l'immagine di default*/
        					rowmap.put("restype", String.valueOf(R.drawable.snow));
        					rowmap.put("type", c.getString(Columnid_type));
        					
        					highways_stop.add(rowmap);
		    			} while (c.moveToNext());
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
		    	}
			} 
			
			myDbHelper.close();
			c.close();
			
	    } catch(SQLException sqle) {
			throw sqle;
		}
    	
    	return highways_stop; 
    }
	    
	/**
	 * Capitalizes the first character and lower-cases the rest, so "mONTE" gives "Monte". An empty
	 * str makes substring(0,1) throw StringIndexOutOfBoundsException, which is swallowed; a null
	 * str throws NullPointerException, which is not caught.
	 */
	public static String UpCase(String str)
	{ 
		/*Prima lettera maiuscola, il resto minuscolo; stringa vuota se str è vuota*/
		String str_tmp = "";
		try{
			str_tmp = str.substring(0,1).toUpperCase() + str.substring(1,str.length()).toLowerCase();
		}catch(StringIndexOutOfBoundsException sio){
		}
		return str_tmp;
	}
	
	/**
	 * Returns the rid of the localita whose _id equals id, compared as a quoted string, or "" when
	 * none matches. It closes the SQLiteDatabase rather than the helper, and on SQLException it
	 * shows a long Toast with the db_err text instead of rethrowing, returning whatever region
	 * holds at that point.
	 */
	public static String getRegionId(String id, Context ctx) 
	{
		String region = "";
		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT rid FROM localita WHERE _id = '"+String.valueOf(id).replaceAll("\\'", "\\'\\'")+"'", null);
			int Columnid = c.getColumnIndex("rid");
		   if (c != null) {
		    	if (c.getCount() > 0) {
		    		if  (c.moveToFirst()) {
		    			region = c.getString(Columnid);
		    		}
		    	}
		    	else {
		    		Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound)+": "+id);
		    	}
			} 
			db.close();
			c.close();
		} catch(SQLException sqle) {
			Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err), Toast.LENGTH_LONG).show();
		}		
		return region;
	}
	
	/**
	 * Returns the pid of the first localita whose nome equals localita exactly, or "" when none
	 * matches; an SQLException is only logged, leaving the current pid value as the result.
	 */
	public static String getProvinceId (String localita, Context ctx) {
		String pid = "";
		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			// Quotes are doubled after String.valueOf, so a name like D'Aosta is searched as
			// D''Aosta and a null name as the text null.
			Cursor c = db.rawQuery("SELECT pid FROM localita WHERE nome = '"+ String.valueOf(localita).replaceAll("\\'", "\\'\\'") +"'; ", null);
			int Columnid = c.getColumnIndex("pid");
			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						pid = c.getString(Columnid);
					}
				}
				else {
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound)+": "+localita);
				}
			}
			db.close();
			c.close();
		} catch (SQLException e) {
			Log.d("CalteRelUtils", "Non posso recuperare ID della provincia");
		}
		return pid;
	}
	
	/**
	 * Fetches the helper with the same name argument and calls getDatabase on it without keeping
	 * the result; getFavourites calls this before its query.
	 */
	public static void initDB(Context ctx) {
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, "calterel.jpg");
		myDbHelper.getDatabase();
	}
}
