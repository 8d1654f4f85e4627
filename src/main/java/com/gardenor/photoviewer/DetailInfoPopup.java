/*
 * Builds an image-details dialog for a file or content URI, filling an inflated layout with a
 * thumbnail, name, size, resolution, date taken and, for JPEGs, EXIF camera and location rows. The
 * constructor does all the work and takes one of two paths: a MediaStore lookup when the URI
 * yields a file path or a row id, or a description of the raw URI otherwise. Each row it cannot
 * fill is hidden. The dialog is created and ready is set only when construction reaches its end;
 * show, hide and isShowing all check that flag, so a popup that returned early shows a
 * not-available toast instead of opening.
 */
package com.gardenor.photoviewer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailInfoPopup {
	/**
	 * Created only at the end of the constructor; stays null whenever ready is false.
	 */
	private AlertDialog dialog;
	private Context mContext;
	/**
	 * Set true only after the dialog exists; hide, isShowing and show check it before touching the
	 * dialog.
	 */
	private boolean ready = false;

	  public void hide()
	  {
	    if (!this.ready)
	      return;
	    this.dialog.dismiss();
	  }

	  public boolean isShowing()
	  {
	    // The ready check short-circuits, so a null dialog is never queried.
	    return this.ready && this.dialog.isShowing();
	  }

	  public void show()
	  {
	    // When construction returned early, a long toast says details are unavailable instead.
	    if (this.ready) {
	      this.dialog.show();
	    }
	    
	    else
	    {
			Resources res = mContext.getResources();
			String message = res.getString(R.string.detail_not_available);
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	    }
	}

	  public DetailInfoPopup(Context context, Uri uri)
	  {
	    this.mContext = context;
	    
	    AlertDialog.Builder b = new AlertDialog.Builder(context);
	    LayoutInflater factory = LayoutInflater.from(context);
	    View detailView = factory.inflate(R.layout.detail_info_popup, null);

	    boolean useMediaStore = false;

	    // A null URI leaves ready false, so show will only toast.
	    if (uri == null)
	  {
	      this.ready = false;
	  	 
	  return;
	}

	      // Defaults to the external images table; switched to the internal one below when the URI
	      // points there.
	      Uri mBaseUri = ImageUtils.externalImageUri;
	      long imageId = -1L;
	      String path = null;

	      String type = uri.getScheme();
	      // Any scheme other than file, content included, goes through the MediaStore branch; a
	      // file URI keeps its path while imageId stays -1.
	      if (!type.equals(ContentResolver.SCHEME_FILE))
	        useMediaStore = true;
	      if (!useMediaStore) //read file by path
	      {
	        path = uri.getPath();
	      }
	      else
	      {
	        String uriStr = uri.toString();

	        // Only URIs under the external or internal images tables yield a row id; any other
	        // content URI keeps id -1 and path null and falls to the raw-URI branch below.
	        if (uriStr.startsWith(ImageUtils.externalImageUri.toString()))
	        {
	          imageId = ContentUris.parseId(uri);
	        }
	        else if (uriStr.startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()))
	        {
	          mBaseUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	          imageId = ContentUris.parseId(uri);
	        }
	      }

	      ContentResolver resolver = context.getContentResolver();

	      // With no id and no path the image is described from the URI alone, with no date or EXIF
	      // rows.
	      if ((imageId == -1L) && (path == null))
	      {
	        Bitmap bitmap = BitmapLoader.makeBitmap(96, 16384, uri, resolver);

	        if ((bitmap == null) || (bitmap.isRecycled()))
	          setImageRes(detailView, R.drawable.image_default_v, R.id.thumbnail);
	        else
	          setThumbnail(detailView, bitmap, R.id.thumbnail);

	        // With no path to take a base name from, the full URI string is shown as the name.
	        setText(detailView, uri.toString(), R.id.detail_name);
	        long size2 = ImageUtils.getImageSize(resolver, uri);
	        // A negative size from ImageUtils shows as an empty string.
	        String fileSize = size2 < 0L ? "" : Formatter.formatFileSize(context, size2);
	        setText(detailView, fileSize, R.id.detail_size);

	        int width = 0;
	        int height = 0;
	        try {
	          // Reads bounds only, from a read-only descriptor, so no pixels are allocated; a
	          // failure to open lands in the catch and hides the resolution row.
	          ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
	          FileDescriptor fd = pfd.getFileDescriptor();
	          BitmapFactory.Options options = new BitmapFactory.Options();
	          options.inSampleSize = 1;
	          options.inJustDecodeBounds = true;
	          BitmapFactory.decodeFileDescriptor(fd, null, options);
	          width = options.outWidth;
	          height = options.outHeight;
	          BitmapLoader.closeQuietly(pfd);
	          // Non-positive dimensions mean the bounds could not be read, so the row is hidden.
	          if ((width <= 0) || (height <= 0))
	            hideView(detailView, R.id.detail_resolution_row);
	          else
	            setText(detailView, String.format("%d x %d", new Object[] { Integer.valueOf(width), Integer.valueOf(height) }), R.id.detail_resolution);
	        }
	        catch (IOException ex) {
	          hideView(detailView, R.id.detail_resolution_row);
	        }

	        hideView(detailView, R.id.detail_date_row);
	        hideExifRows(detailView);
	      }
	      else
	      {
	        // The column order here fixes the cursor indexes 0 to 4 read below.
	        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
	            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION };
	        String whereClause = null;
	        // Keeps the id parsed from the uri when the query finds no row
	        long id = imageId;
	        // Stays 0, which hides the date row, when the query finds no row.
	        long dateTaken_part = 0L;
	        int orientation = 0;

	        String[] selectionArgs = null;
	        // A file path is bound as a selection argument on _data, while a row id is matched
	        // directly; one of the two always applies, since this branch runs only when a path or
	        // id exists.
	        if (path != null) {
	          String[] selectionArgsFull = new String[1];
	          selectionArgsFull[0] = path;

	          selectionArgs = selectionArgsFull;
	          whereClause = "_data=?";
	        } else if (imageId != -1L) {
	          whereClause = "_id=" + imageId;
	        }
	        Cursor cur = null;
	        try {
	          cur = resolver.query(mBaseUri, projection, whereClause, selectionArgs, null);
	          // Only the first matching row is read; a failed or empty query leaves the defaults
	          // set above.
	          if ((cur != null) && (cur.moveToFirst())) {
	            int indexId = 0;
	            int indexData = 1;
	            int indexDateTaken = 2;
	            int indexFileSize = 3;
	            int indexOrientation = 4;
	            id = cur.getLong(indexId);
	            // Replaces the path, so a content URI also gains a file path for naming, bounds
	            // decoding and EXIF.
	            path = cur.getString(indexData);
	            dateTaken_part = cur.getLong(indexDateTaken);
	            cur.getLong(indexFileSize);
	            orientation = cur.getInt(indexOrientation);
	          }
	        }
	        catch (Exception e) {
	          // Query failures are logged and swallowed; the cursor is still closed in finally.
	          PhotoLog.errorWithException("CWDetailInfoPopup", "CWDetailInfoPopup(): could not get cursor from database - ", e);
	        }
	        finally {
	          if (cur != null) {
	            cur.close();
	          }
	        }

	        // A file path with no matching row leaves id at -1, so no dialog is built.
	        if (id == -1L)
	        {
	          this.ready = false;
	          return;
	        }

	        // The micro thumbnail is fetched from MediaStore by row id; a missing one falls back
	        // to a default drawable.
	        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);

	        if ((bitmap == null) || (bitmap.isRecycled())) {
	          setImageRes(detailView, R.drawable.image_default_v, R.id.thumbnail);
	        }

	      else
	        {
	          // Normalizes the stored orientation, e.g. 450 becomes 90; 0 skips rotation.
	          orientation %= 360;
	          int degreesToRotate = orientation;
	          if (degreesToRotate > 0) {
	            int width = bitmap.getWidth();
	            int height = bitmap.getHeight();
	            // Rotates about the thumbnail's center onto a new bitmap of the same width and
	            // height, then recycles the source.
	            Bitmap bmp = Bitmap.createBitmap(width, height, bitmap.getConfig());
	            Canvas canvas = new Canvas(bmp);
	            canvas.save();
	            canvas.rotate(degreesToRotate, width / 2, height / 2);
	            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
	            canvas.restore();
	            if (bitmap != bmp) {
	              bitmap.recycle();
	              bitmap = bmp;
	            }

	          }

	          setThumbnail(detailView, bitmap, R.id.thumbnail);
	        }

	        String baseName = ImageUtils.getBaseName(path);
	        setText(detailView, baseName, R.id.detail_name);
	        // Size is looked up again by row id; a negative result shows as empty.
	        long size2 = ImageUtils.getImageSizeById(resolver, id);
	        final String fileSize = size2 < 0L ? "" : Formatter.formatFileSize(context, size2);
	        setText(detailView, fileSize, R.id.detail_size);

	        BitmapFactory.Options op = new BitmapFactory.Options();
	        op.inSampleSize = 1;
	        op.inJustDecodeBounds = true;
	        // A bounds-only decode of the file on disk gives the stored, unrotated pixel size.
	        BitmapFactory.decodeFile(path, op);

	        int width = op.outWidth;
	        int height = op.outHeight;

	        if ((width <= 0) || (height <= 0)) {
	          hideView(detailView, R.id.detail_resolution_row);
	        }
	        else if ((orientation == 90) || (orientation == 270))
	        {
	          // A quarter-turn orientation swaps the sides: a 4000 x 3000 file with orientation 90
	          // shows as 3000 x 4000.
	          setText(detailView, String.format("%d x %d", new Object[] { Integer.valueOf(height), Integer.valueOf(width) }), R.id.detail_resolution);
	        } else {
	          setText(detailView, String.format("%d x %d", new Object[] { Integer.valueOf(width), Integer.valueOf(height) }), R.id.detail_resolution);
	        }

	        String date = "";
	        // DATE_TAKEN is in milliseconds since the epoch and is formatted with
	        // SimpleDateFormat's default pattern for the current locale.
	        if (dateTaken_part != 0L) {
	          Date d = new Date(dateTaken_part);
	          SimpleDateFormat mD = new SimpleDateFormat();
	          date = mD.format(d);
	          setText(detailView, date, R.id.detail_date);
	        } else {
	          hideView(detailView, R.id.detail_date_row);
	        }

	        // EXIF rows are filled only for JPEG paths; any other path hides them all.
	        if (ImageFileFilter.isJpeg(path))
	          showExifInfo(path, detailView, context);
	        else
	          hideExifRows(detailView);
	      }

	      // Reached only by paths that did not return early; ready flips last, after the dialog
	      // exists.
	      b.setNeutralButton(R.string.detail_close, new DismissDialogListener(this));
	      b.setIcon(android.R.drawable.ic_menu_info_details).setTitle(R.string.detail_title).setView(detailView);
	      this.dialog = b.create();
	      this.ready = true;
	    }

	  /**
	   * Maps the white-balance tag to Auto or Manual; a missing tag (read as -1) or any other
	   * value gives an empty string, which hides the row.
	   */
	  private static String formatWhiteBalance(ExifInterface exif) {
	    int wb = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
	    return wb == -1 ? "" : wb == ExifInterface.WHITEBALANCE_AUTO ? "Auto" : wb == ExifInterface.WHITEBALANCE_MANUAL ? "Manual" : "";
	  }

	  /**
	   * Hides every EXIF-driven row, including the location layout.
	   */
	  private static void hideExifRows(View detailView)
	  {
	    hideView(detailView, R.id.detail_make_row);
	    hideView(detailView, R.id.detail_model_row);
	    hideView(detailView, R.id.detail_white_balance_row);
	    hideView(detailView, R.id.detail_latitude_row);
	    hideView(detailView, R.id.detail_longitude_row);
	    hideView(detailView, R.id.layout_loc);
	  }

	  /**
	   * Assumes the id exists in the inflated layout; a null from findViewById would throw here.
	   */
	  static void hideView(View root, int id)
	  {
	    root.findViewById(id).setVisibility(View.GONE);
	  }

	  private static void setImageRes(View detailView, int res, int id) {
	    ((ImageView)detailView.findViewById(id)).setImageResource(res);
	  }

	  /**
	   * Fills latitude and longitude from EXIF and starts a reverse geocode; with no GPS fix, or
	   * when either value equals 255, the three location views are hidden.
	   */
	  private static void showLocation(View detailView, Context context, ExifInterface exif)
	  {
	    float[] latlng = new float[2];

	    if (exif.getLatLong(latlng)) {
	      setText(detailView, String.valueOf(latlng[0]), R.id.detail_latitude);
	      setText(detailView, String.valueOf(latlng[1]), R.id.detail_longitude);
	      if ((latlng[0] != 255.0F) && (latlng[1] != 255.0F))
	      {
	        // The view is passed only inside a WeakReference, so the geocode task does not by
	        // itself keep the layout alive.
	        WeakTextListener listener = new WeakTextListener(new WeakReference<View>(detailView));
	        Geocoder geocoder = new Geocoder(context);
	        ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(geocoder, latlng, listener);
	        // Starts the lookup with no arguments, since everything it needs went to the
	        // constructor.
	        geocodeTask.execute(new Void[0]);
	      }
	      else {
	        hideView(detailView, R.id.detail_latitude_row);
	        hideView(detailView, R.id.detail_longitude_row);
	        hideView(detailView, R.id.layout_loc);
	      }
	    } else {
	      hideView(detailView, R.id.detail_latitude_row);
	      hideView(detailView, R.id.detail_longitude_row);
	      hideView(detailView, R.id.layout_loc);
	    }
	  }

	  private static void setThumbnail(View detailView, Bitmap bitmap, int id)
	  {
	    ((ImageView)detailView.findViewById(id)).setImageBitmap(bitmap);
	  }

	  static void setText(View detailView, String s, int id) {
	    ((TextView)detailView.findViewById(id)).setText(s);
	  }

	  /**
	   * Each EXIF field fills its row when present and hides it when absent, so rows show
	   * independently of one another.
	   */
	  private static void showExifInfo(String path, View detailView, Context context)
	  {
	    ExifInterface exif = readExif(path);
	    if (exif == null) {
	      hideExifRows(detailView);
	      return;
	    }

	    String make = exif.getAttribute(ExifInterface.TAG_MAKE);
	    if (make != null) {
	      setText(detailView, make, R.id.detail_make);
	    } else {
	      hideView(detailView, R.id.detail_make_row);
	    }
	    String model = exif.getAttribute(ExifInterface.TAG_MODEL);
	    if (model != null) {
	      setText(detailView, model, R.id.detail_model);
	    } else {
	      hideView(detailView, R.id.detail_model_row);
	    }

	    String whiteBalance = formatWhiteBalance(exif);
	    if ((whiteBalance == null) || (whiteBalance.equals("")))
	      hideView(detailView, R.id.detail_white_balance_row);
	    else {
	      setText(detailView, whiteBalance, R.id.detail_white_balance);
	    }

	    showLocation(detailView, context, exif);
	  }

	  /**
	   * Returns null both for non-JPEG paths and when ExifInterface throws an IOException, which
	   * is logged; showExifInfo then hides all EXIF rows.
	   */
	  private static ExifInterface readExif(String path)
	  {
	    ExifInterface exifInterface = null;
	    if (!ImageFileFilter.isJpeg(path))
	      return null;
	    try {
	      exifInterface = new ExifInterface(path);
	    }
	    catch (IOException ex) {
	      PhotoLog.errorWithException("CWDetailInfoPopup", "getExif(): cannot read exif - ", ex);
	    }
	    return exifInterface;
	  }
}
