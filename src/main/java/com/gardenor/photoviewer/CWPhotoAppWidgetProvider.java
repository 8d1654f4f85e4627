/*
 * Home-screen widget provider that shows one thumbnail from the external MediaStore images, with
 * previous and next buttons and a tap that opens the full-screen viewer. Each button's
 * PendingIntent is a broadcast back to this class with its mode in a "custom:" URI. onReceive
 * parses that mode, gets the stepped thumbnail from getThumbFromDatabase, which stores the chosen
 * path in PhotoViewerPrefs, and pushes new RemoteViews to every widget. onUpdate and onDeleted
 * keep sEnabledCount in step and start or stop CWPhotoAppWidgetService, which refreshes widgets
 * through the getInstance object. On devices failing the certification check, a toast is shown
 * instead.
 */
package com.gardenor.photoviewer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.gardenor.cwappcert.CWAppCert;

public class CWPhotoAppWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily for the service. It is a separate object from the ones the system creates per
     * broadcast, so only static fields are shared between them.
     */
    private static CWPhotoAppWidgetProvider sInstance = null;
    private static final int NEXT_IMG = R.id.widget_next;
    private static final int PREV_IMG = R.id.widget_prev;
    private static final int IMAGE = R.id.thumbnail;
    public static final ComponentName componentName = new ComponentName("com.gardenor.photoviewer", "com.gardenor.photoviewer.CWPhotoAppWidgetProvider");
	/**
	 * Static, so it resets with the process. onUpdate and onDeleted set it to the number of this
	 * provider's widgets.
	 */
	private static int sEnabledCount = 0;
    private Handler mHandler = new Handler();

    /**
     * A null bitmap falls back to the empty thumbnail. The modes are: image 2, previous 0, next 1.
     */
    private RemoteViews buildRemoteViews(Context context, int widgetId, Bitmap bitmap)
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.photoappwidget_layout);
        if(bitmap != null)
            updateViews.setImageViewBitmap(IMAGE, bitmap);
        else {
			updateViews.setImageViewResource(IMAGE, R.drawable.empty_thumb);
        }
        	
        updateViews.setOnClickPendingIntent(IMAGE, createActionIntent(context, 2));
        updateViews.setOnClickPendingIntent(PREV_IMG, createActionIntent(context, 0));
        updateViews.setOnClickPendingIntent(NEXT_IMG, createActionIntent(context, 1));
        
        return updateViews;
    }

	public static boolean hasNoWidgets() {
		return sEnabledCount == 0;
	}
	
    public static synchronized CWPhotoAppWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CWPhotoAppWidgetProvider();
        }
        return sInstance;
    }    
    
	/**
	 * Putting the mode in the data URI makes the three intents differ under Intent.filterEquals.
	 * With the same request code and flags, identical intents would resolve to one shared
	 * PendingIntent.
	 */
	private PendingIntent createActionIntent(Context context, int modeUi)
	{
		Intent intent = new Intent();
		intent.setClass(context, CWPhotoAppWidgetProvider.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse(new StringBuilder().append("custom:").append(modeUi).toString()));
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	private boolean hasWidgets(Context context) {		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(componentName);
		return appWidgetIds.length > 0;
	}	

    
    /**
     * Decodes to about 256x192, then shrinks any result that is still larger, never enlarging and
     * keeping the aspect ratio. Then it rotates by the stored orientation. Example: 512x256 gives
     * scale min(0.5, 1, 0.75) = 0.5, so 256x128. Each replaced bitmap is recycled, and a failed or
     * recycled decode yields null.
     */
    private Bitmap createThumbnail(ContentResolver cr, long id, int orientation)
	{
		Bitmap bitmap = null;
		String filePath = ImageUtils.getFilePath(cr, ImageUtils.externalImageUri, id);
		bitmap = ImageUtils.decodeScaledImageWithFullPath(filePath, 256, 192);
		if (bitmap != null && bitmap.isRecycled() == false)
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (w > 256 || h > 192)
			{
				float scale = Math.min((float) 256 / w, 1);
				scale = Math.min(scale, (float) 192 / h);
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.postScale(scale, scale);
	
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				if (newBitmap != bitmap)
				{
					bitmap.recycle();
					bitmap = newBitmap;
				}
			}		
	    	Bitmap newBitmap = ImageUtils.rotateBitmap(bitmap, orientation);
	    	if (newBitmap != bitmap)
	    	{
	    		bitmap.recycle();
	    		bitmap = newBitmap;
	    		newBitmap = null;
	    	}
		}
		else
		{
			bitmap = null;
		}
		return bitmap;
	}	    
    
    /**
     * Walks all images sorted by path. It steps from the stored path backward (mode 0) or forward
     * (mode 2), wrapping at the ends; other modes reuse the stored image. With no stored path it
     * takes the first image. A stored path that is not found (a card that is out) returns null
     * and leaves the preference unchanged; modes 0 and 2 then start again from the first image.
     */
    public Bitmap getThumbFromDatabase(Context context, int modeUi)
    {
        Cursor c = null;
        Bitmap bitmap = null;
        ContentResolver cr = context.getContentResolver();
        String prevPath = PhotoViewerPrefs.getPrevSelectedFilePath(context);
        try
        {
        	// Columns are read by position: 0 id, 1 path, 2 orientation. The sort by path gives a
        	// stable order for stepping.
        	String[] projection = new String[]{BaseColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        	c = cr.query(ImageUtils.externalImageUri,
                    projection, 
                    null, 
                    null, 
                    MediaStore.Images.Media.DATA + " ASC");
        
            if (c != null && c.moveToFirst()) {
				if (prevPath == null)
				{
					long id = c.getLong(0);
					prevPath = c.getString(1);
	                int orientation = c.getInt(2);
	                bitmap = createThumbnail(cr, id, orientation);
	                PhotoViewerPrefs.setPrevSelectedFilePath(context, prevPath);
				}
				else
				{
					boolean found = false;
					do {
						found = c.getString(1).equals(prevPath);
						if (found)
						{
							boolean moved;
							if (modeUi == 0)
							{
								if (c.isFirst())
									moved = c.moveToLast();
								else
									moved = c.moveToPrevious();
							}
							else if (modeUi == 2)
							{
								if (c.isLast())
									moved = c.moveToFirst();
								else
									moved = c.moveToNext();
							}
							else
							{
								// Any other mode keeps the found row, so the stored image is
								// decoded again.
								moved = true;
							}
							if (moved)
							{
								long id = c.getLong(0);
								prevPath = c.getString(1);
								int orientation = c.getInt(2);
				               	bitmap = createThumbnail(cr, id, orientation);
				                PhotoViewerPrefs.setPrevSelectedFilePath(context, prevPath);
							}
			                // Leaves the loop with the cursor on the chosen row.
			                break;
						}
					} while(c.moveToNext() != false);
					if (!found && (modeUi == 0 || modeUi == 2) && c.moveToFirst())
					{
						long id = c.getLong(0);
						prevPath = c.getString(1);
						int orientation = c.getInt(2);
						bitmap = createThumbnail(cr, id, orientation);
						PhotoViewerPrefs.setPrevSelectedFilePath(context, prevPath);
					}
				}
			}
        } catch (Exception e) {
			PhotoLog.errorWithException("CWPhotoAppWidgetProvider", "getThumbFromDatabase(): could not get cursor from database - ", e);
        } finally {
        	if (c != null)
        		c.close();
        }
        
        return bitmap;        
    }

    public void refreshWidgets(Context context)
    {
        // Mode 1 redraws the stored image without stepping. One thumbnail is decoded for each
        // widget.
        if (hasWidgets(context))
        {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (int appWidgetId : manager.getAppWidgetIds(componentName)) {
                manager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId, getThumbFromDatabase(context, 1)));
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	if (!CWAppCert.isCertifiedDevice())
    	{
        	Toast.makeText(context, context.getResources().getString(R.string.not_certified_device), Toast.LENGTH_LONG).show();
        	return;
        }    	
    	
        // Each widget gets its own decode of the current stored image.
        for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(new int[] { appWidgetId }, buildRemoteViews(context, appWidgetId, getThumbFromDatabase(context, 1)));				
		}

    	// The service is started only on the first update.
    	if (sEnabledCount == 0)
    	{
    		context.startService(new Intent(context, CWPhotoAppWidgetService.class));
    	}
    	// Read after updating, so it reflects the manager's full widget count.
    	sEnabledCount = appWidgetManager.getAppWidgetIds(componentName).length;
    }
    
    
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The deleted widgets are already gone from the manager.
		sEnabledCount = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName).length;
		if (sEnabledCount == 0) {
			final Intent serviceIntent = new Intent(context, CWPhotoAppWidgetService.class);
	    	context.stopService(serviceIntent);	
		}
	}    
    
    
    @Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the update and delete broadcasts first, so onUpdate and
		// onDeleted run before this check.
		super.onReceive(context, intent);
		
		if (!CWAppCert.isCertifiedDevice() || !ImageUtils.isVendorDevice()) {
			Toast.makeText(context, context.getResources().getString(R.string.not_certified_device), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the button broadcasts built by createActionIntent carry this category.
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);		
			int [] appWidgetIds = manager.getAppWidgetIds(componentName);
			Bitmap bitmap = null;
			// For "custom:1" the scheme-specific part is "1". Anything that is not numeric throws
			// NumberFormatException.
			int modeUi = Integer.parseInt(intent.getData().getSchemeSpecificPart());
			if(modeUi == 0)
            {
				bitmap = getThumbFromDatabase(context, 0);
            }
			else if(modeUi == 1)
			{
				// The next button (mode 1) maps to mode 2 of getThumbFromDatabase.
				bitmap = getThumbFromDatabase(context, 2);
			}
			else if(modeUi == 2)
			{
				// Writes browsing preferences before launching the viewer as a new task.
				PhotoViewerPrefs.setPrevSelectedDirPath(context, ";all_images_folder;%^$&#*@(!)<>?");
            	int viewType = PhotoViewerPrefs.getPrevEnteredBrowserType(context);
            	if (viewType == 2)
            		PhotoViewerPrefs.setPrevEnteredBrowserType(context, 0);
                Intent newIntent = new Intent(context, CWFullscreen.class);
                newIntent.setAction(Intent.ACTION_MAIN);
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(newIntent);            	
			}
			
			// Starting the service re-runs its init, which refreshes every widget from the stored
			// path.
			context.startService(new Intent(context, CWPhotoAppWidgetService.class));				

			// Only the navigation modes push the new thumbnail here.
			if(modeUi == 0 || modeUi == 1)
			{
				for (int appWidgetId : appWidgetIds) {
					manager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId, bitmap));				
				}			
            }
		}

	}
	
}
