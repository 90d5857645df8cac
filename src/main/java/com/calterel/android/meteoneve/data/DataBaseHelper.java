package com.calterel.android.meteoneve.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * One helper per database name. The file lives where SearchActivity opens it directly, and is
 * filled from the SQL script in assets on first use.
 */
public class DataBaseHelper {

	private static final String DB_PATH = Environment.getDataDirectory()
			+ "/data/com.calterel.android.meteoneve/databases/";
	private static final String DB_SCRIPT = "calterel.sql";
	private static Map<String, DataBaseHelper> instances = new HashMap<String, DataBaseHelper>();

	private final Context context;
	private final String name;
	private SQLiteDatabase db;

	private DataBaseHelper(Context context, String name) {
		this.context = context.getApplicationContext();
		this.name = name;
	}

	public static synchronized DataBaseHelper getInstance(Context context, String name) {
		DataBaseHelper helper = instances.get(name);
		if (helper == null) {
			helper = new DataBaseHelper(context, name);
			instances.put(name, helper);
		}
		return helper;
	}

	/** Opens the database again after close(), creating it from the script when it is new. */
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (db == null || !db.isOpen()) {
			new File(DB_PATH).mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + name, null);
			// SearchActivity may have made the file empty: version 0 means no tables yet
			if (db.getVersion() == 0) createFromScript();
		}
		return db;
	}

	public SQLiteDatabase getDatabase() {
		return getReadableDatabase();
	}

	public synchronized void close() {
		if (db != null && db.isOpen()) db.close();
	}

	private void createFromScript() {
		db.beginTransaction();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DB_SCRIPT), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("--")) db.execSQL(line);
			}
			reader.close();
			db.setVersion(1);
			db.setTransactionSuccessful();
		} catch (IOException e) {
			throw new android.database.SQLException("Script del database non leggibile: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
}
