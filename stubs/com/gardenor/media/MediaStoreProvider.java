// Stand-in for the device's media store: the content provider of authority "media" behind
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI and MediaStore.getMediaScannerUri(). It is not in
// the app's manifest; the start example and the tests register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). On create it scans
// /mnt/sdcard for image files as the device's media scanner does.
package com.gardenor.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int SCANNER = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "none/media_scanner", SCANNER);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, created and scanned anew for each provider instance. Rows live
        // only as long as this instance, unlike the device's persistent media database.
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection naming any other media store column, such as
        // width or height, fails with an SQLiteException. The device's table has those columns.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, datetaken INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, orientation INTEGER DEFAULT 0, bucket_id INTEGER,"
                + " bucket_display_name TEXT)");
        scan(new File("/mnt/sdcard"));
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else if (mimeType(f.getName()) != null) {
                ContentValues values = new ContentValues();
                values.put("_data", f.getAbsolutePath());
                db.insert("images", null, fill(values));
            }
        }
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".bmp")) return "image/x-ms-bmp";
        return null;
    }

    // What the device derives from the file at _data; the caller's own values win.
    private static ContentValues fill(ContentValues given) {
        String path = given.getAsString("_data");
        if (path == null) {
            return given;
        }
        File f = new File(path);
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        File parent = f.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", mimeType(name));
        v.put("_size", f.length());
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        v.put("orientation", 0);
        v.put("bucket_id", parent.toString().toLowerCase().hashCode());
        v.put("bucket_display_name", parent.getName());
        if ("image/jpeg".equals(mimeType(name)) && f.isFile()) {
            try {
                ExifInterface exif = new ExifInterface(path);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: v.put("orientation", 90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: v.put("orientation", 180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: v.put("orientation", 270); break;
                }
                String taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = taken == null ? null : format.parse(taken, new ParsePosition(0));
                if (date != null) {
                    v.put("datetaken", date.getTime());
                }
            } catch (Exception e) {
                // unreadable EXIF: the row keeps orientation 0 and the file's time
            }
        }
        v.putAll(given);
        return v;
    }

    // A row URI limits the statement to its row: "_id=?" goes before the caller's selection.
    private static String where(Uri uri, String selection) {
        return MATCHER.match(uri) == IMAGE_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != IMAGE_ID) {
            return selectionArgs;
        }
        String[] id = { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private static boolean isImages(Uri uri) {
        int match = MATCHER.match(uri);
        return match == IMAGES || match == IMAGE_ID;
    }

    private String rowColumn(Uri uri, String column) {
        if (MATCHER.match(uri) != IMAGE_ID) {
            return null;
        }
        Cursor c = db.query("images", new String[] { column }, where(uri, null), args(uri, null), null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == SCANNER) {
            // no scan is running: no row naming a volume
            return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
        }
        if (!isImages(uri)) {
            return null;
        }
        Cursor c = db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only a single-row URI gets a type here, its stored mime_type. The collection URI gets
        // null, while the device's provider answers it with a directory type.
        return rowColumn(uri, "mime_type");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            return null;
        }
        long id = db.insert("images", null, fill(values));
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isImages(uri)) {
            return 0;
        }
        int count = db.update("images", values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isImages(uri)) {
            return 0;
        }
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        Cursor c = db.query("images", new String[] { "_data" }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        int count = db.delete("images", where, args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = rowColumn(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException("No image file for " + uri);
        }
        // "w" truncates, as the device's provider (ContentProvider.openFileHelper) did
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode("w".equals(mode) ? "wt" : mode));
    }
}
