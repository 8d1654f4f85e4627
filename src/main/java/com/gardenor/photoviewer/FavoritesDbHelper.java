/*
 * Creates and versions the favorites.db SQLite file, with one table per name in
 * FavoritesDatabase.TABLE_NAMES, all having the same columns.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FavoritesDbHelper extends SQLiteOpenHelper
{
    FavoritesDbHelper(Context context)
    {
        // Raising the version 4 makes onUpgrade run on existing installs, which drops every table
        // along with its rows.
        super(context, "favorites.db", null, 4);
    }

    /**
     * The table name is spliced in unquoted; callers pass names from FavoritesDatabase.TABLE_NAMES.
     */
    private static String createTableSql(String tableName) {
    	// _id as INTEGER PRIMARY KEY aliases SQLite's rowid; IF NOT EXISTS keeps a repeated create
    	// from failing on a table already present.
    	return "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
		           "_id INTEGER PRIMARY KEY," +
		           "_data TEXT NOT NULL," +
		           "uri TEXT," +
		           "media_id INTEGER);";
    }

    private static String dropTableSql(String tableName) {
    	return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	for (int k=0;k<FavoritesDatabase.TABLE_NAMES.length;k++) {
    		db.execSQL(createTableSql(FavoritesDatabase.TABLE_NAMES[k]));
    	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        PhotoLog.debug("CWFavoritesResolver", "onUpgrade(): Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        
    	// Tables are dropped before onCreate, so each one is rebuilt empty with the current
    	// columns.
    	for (int k=0;k<FavoritesDatabase.TABLE_NAMES.length;k++) {
    		db.execSQL(dropTableSql(FavoritesDatabase.TABLE_NAMES[k]));
    	}
        onCreate(db);
    }
}
