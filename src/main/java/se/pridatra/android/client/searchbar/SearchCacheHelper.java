/*
 * Opens the "Search Cache" SQLite database at schema version 5, which holds the one Destination
 * table that PoiProvider fills. The table is dropped and recreated on every open as well as on
 * upgrade. Its rows therefore last only while the database stays open, and PoiProvider.onCreate
 * refills it after calling getWritableDatabase.
 */
package se.pridatra.android.client.searchbar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SearchCacheHelper extends SQLiteOpenHelper {
	public SearchCacheHelper(Context context) {
		super(context, "Search Cache", null, 5);
	}

	/**
	 * Creates the Destination Table.
	 * @param db The database.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// poiid is the primary key, so inserts that replace on conflict overwrite the earlier row
		// with the same id.
		db.execSQL("CREATE TABLE Destination (suggest_icon_1 INT, name TEXT, lat FLOAT, lon FLOAT, country TEXT, "
        + "region TEXT, city TEXT, citypart TEXT, postalcode INTEGER, streetname TEXT, intentaction TEXT, poiid INT PRIMARY KEY, streetnr INT, timestamp TIMESTAMP DEFAULT NULL);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("Upgrading");
		// An upgrade discards all rows instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS Destination");
		db.execSQL("CREATE TABLE Destination (suggest_icon_1 INT, name TEXT, lat FLOAT, lon FLOAT, country TEXT, "
        + "region TEXT, city TEXT, citypart TEXT, postalcode INTEGER, streetname TEXT, intentaction TEXT, poiid INT PRIMARY KEY, streetnr INT, timestamp TIMESTAMP DEFAULT NULL);");
	}
	
	@Override
	public final void onOpen(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Destination");
		db.execSQL("CREATE TABLE Destination (suggest_icon_1 INT, name TEXT, lat FLOAT, lon FLOAT, country TEXT, "
        + "region TEXT, city TEXT, citypart TEXT, postalcode INTEGER, streetname TEXT, intentaction TEXT, poiid INT PRIMARY KEY, streetnr INT, timestamp TIMESTAMP DEFAULT NULL);");
	}
}
