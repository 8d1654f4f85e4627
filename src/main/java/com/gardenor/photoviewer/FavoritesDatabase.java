/*
 * Stores favorite images in one SQLite table and answers queries over it. Each public method
 * passes table index 0 to a private per-table helper. Any helper that touches the database locks
 * that table's observable, and helpers that write notify it afterwards. Adding a favorite first
 * checks for a row with the same media id. It then looks up the image's file path through the
 * content resolver before inserting. Queries hand back cursors wrapped in ObservedCursorWrapper,
 * which is given this database and the table index.
 */
package com.gardenor.photoviewer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Access to table i is serialized on observables[i], and every write to a table notifies that
 * table's observable.
 */
public class FavoritesDatabase {
    public static class FavoritesEntry implements BaseColumns {
        public static final String TABLE_NAME = "favorites";
        public static final String COLUMN_DATA = "_data";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_MEDIA_ID = "media_id";
    }

    /**
     * The order matters: updateFavorite reads this array by index, with 0 as id, 1 as data, 2 as
     * uri and 3 as media id.
     */
    public static final String[] COLUMNS = { BaseColumns._ID, FavoritesEntry.COLUMN_DATA, FavoritesEntry.COLUMN_URI, FavoritesEntry.COLUMN_MEDIA_ID };

    private static final String[] ALL_COLUMNS = { BaseColumns._ID, FavoritesEntry.COLUMN_DATA, FavoritesEntry.COLUMN_URI, FavoritesEntry.COLUMN_MEDIA_ID };
    private static final String[] ID_DATA_PROJECTION = { BaseColumns._ID, FavoritesEntry.COLUMN_DATA };
    private static final String[] ID_DATA_COLUMNS = { BaseColumns._ID, FavoritesEntry.COLUMN_DATA };

    /**
     * Appending the char gives a single table named "favorites0". This array's length sizes
     * observables, so 0 is the only valid table index.
     */
    static String[] TABLE_NAMES = { FavoritesEntry.TABLE_NAME + '0' };
    static DataSetObservable[] observables = new DataSetObservable[TABLE_NAMES.length];

    static {
        // The static initializer fills every slot, so no synchronized block can ever lock a null
        // observable.
        for (int i = 0; i < observables.length; i++) {
            observables[i] = new DataSetObservable();
        }
    }

    private FavoritesDbHelper dbHelper;
    private SQLiteDatabase database;
    private ContentResolver mResolver;

    public FavoritesDatabase(Context context) {
        mResolver = context.getContentResolver();
        dbHelper = new FavoritesDbHelper(context);
        // The writable database is opened once here, and every later call reuses it until close.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * An id of -1 passes a null where clause, which deletes every row; any other id builds, for
     * example, "_id=5". The result is the number of rows removed.
     */
    private int deleteById(int table, long favoriteId) {
        synchronized (observables[table]) {
            int result = database.delete(TABLE_NAMES[table],
                    (favoriteId == -1) ? null : (BaseColumns._ID + "=" + favoriteId),
                    null
                    );
            notifyObservers(table);
            return result;
        }
    }

    private int deleteByPath(int table, String filePath) {
        synchronized (observables[table]) {
            // The path is bound as an argument, so only rows whose _data equals it exactly are
            // removed.
            int result = database.delete(TABLE_NAMES[table], FavoritesDatabase.FavoritesEntry.COLUMN_DATA + "=?", new String[] { filePath });
            notifyObservers(table);
            return result;
        }
    }

    /**
     * A null imageUri returns -1 without touching the database. Otherwise the media row whose _id
     * equals mediaId is queried, and column 1 of the projection supplies _data.
     */
    private long addFavoriteFromUri(int table, Uri imageUri, long mediaId) {
        String dataFilePath = null;
        long favoriteId = -1;

        if (imageUri != null) {
            Cursor cursor = null;
            try {
                cursor = mResolver.query(imageUri, ID_DATA_PROJECTION, BaseColumns._ID + "=" + mediaId, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dataFilePath = cursor.getString(1);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The row is inserted even when the lookup failed or matched nothing; in that case
            // dataFilePath stays null.
            favoriteId = insertRow(table, dataFilePath, imageUri.toString(), mediaId);
        }

        return favoriteId;
    }

    /**
     * _data is always put, possibly as null. The uri is written only when non-null and the media
     * id only when it is 0 or more; insert returns -1 on failure.
     */
    private long insertRow(int table, String dataPath, String uriPath, long mediaId) {
        synchronized (observables[table]) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(FavoritesEntry.COLUMN_DATA, dataPath);

            if (uriPath != null) {
                initialValues.put(FavoritesEntry.COLUMN_URI, uriPath);
            }

            if (mediaId >= 0) {
                initialValues.put(FavoritesEntry.COLUMN_MEDIA_ID, mediaId);
            }

            long result = database.insert(TABLE_NAMES[table], null, initialValues);
            notifyObservers(table);
            return result;
        }
    }

    /**
     * The lock covers only creating the cursor, so the caller reads it outside the lock. An
     * exception is printed and yields null.
     */
    private Cursor queryFavorites(int table, String[] projection, String condition) {
        synchronized (observables[table]) {
            Cursor cursor = null;

            try {
                cursor = database.query(TABLE_NAMES[table], projection, condition, null, null, null, null);
                if (cursor != null) {
                    cursor = new ObservedCursorWrapper(this, cursor, table);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return cursor;
        }
    }

    /**
     * Returns true when at least one row has this media id. Any query error yields false.
     */
    private boolean existsForMediaId(int table, long mediaId) {
        synchronized (observables[table]) {
            boolean result = false;
            Cursor cursor = null;

            try {
                cursor = database.query(TABLE_NAMES[table], ALL_COLUMNS, FavoritesEntry.COLUMN_MEDIA_ID + "=" + mediaId, null, null, null, null);
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count >= 1) {
                        result = true;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }
    }

    /**
     * This takes no lock itself; every caller shown invokes it inside its own synchronized block.
     */
    private static void notifyObservers(int table) {
        observables[table].notifyChanged();
    }

    /**
     * The row is chosen by _id=id. Columns given null or negative inputs keep their stored values.
     * Example: updateFavorite(0, null, 7, -1, "/a.jpg") writes only _id=7 and _data to row 7. The
     * result is the number of rows changed.
     */
    public int updateFavorite(int table, Uri uri, long id, long mediaId, String path) {
        synchronized (observables[table]) {
            ContentValues values = new ContentValues();
            if (id >= 0) {
                values.put(COLUMNS[0], id);
            }

            if (path != null) {
                values.put(COLUMNS[1], path);
            }

            if (uri != null) {
                values.put(COLUMNS[2], uri.toString());
            }

            if (mediaId >= 0) {
                values.put(COLUMNS[3], mediaId);
            }

            int result = database.update(TABLE_NAMES[table],
                    values,
                    BaseColumns._ID + "=" + id,
                    null
                    );
            notifyObservers(table);
            return result;
        }
    }

    public int deleteFavoriteById(long id) {
        return deleteById(0, id);
    }

    public int updateFavoriteAt(Uri uri, long id, long mediaId, String path) {
        return updateFavorite(0, uri, id, mediaId, path);
    }

    public int deleteFavoriteByPath(String filePath) {
        return deleteByPath(0, filePath);
    }

    public Cursor queryAllFavorites(String[] projection, String condition) {
        return queryFavorites(0, projection, condition);
    }

    /**
     * Returns -2 when the media id is already a favorite, -1 for a null uri or a failed insert,
     * and otherwise the new row id.
     */
    public long addFavorite(Uri imageUri, long id) {
        return (!existsForMediaId(0, id)) ? addFavoriteFromUri(0, imageUri, id) : -2;
    }

    /**
     * The database is closed before its helper, and the instance cannot serve calls afterwards.
     */
    public void close() {
        database.close();
        dbHelper.close();
    }
}
