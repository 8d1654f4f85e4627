/*
 * Keeps widgets in step with storage. It listens for mount, unmount, eject and scanner broadcasts
 * on file URIs and refreshes every widget through the provider's getInstance object. Both start
 * callbacks call init, which registers the receiver once, resets the media flags and refreshes.
 * Returning START_STICKY and restarting from onDestroy keep it running while the provider counts
 * widgets.
 */
package com.gardenor.photoviewer;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class CWPhotoAppWidgetService extends Service {
    private CWPhotoAppWidgetProvider mProvider;
    private AppWidgetManager mAppWidgetManager;
    /**
     * The last reported media state. updateMediaState compares new reports against these values.
     */
    private boolean mUnmounted;
    private boolean mScanning;

	public CWPhotoAppWidgetService()
	{
        mProvider = CWPhotoAppWidgetProvider.getInstance();
	}

	private final BroadcastReceiver mIntentReceiver = new MediaStateReceiver(this);

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Every start re-runs init, which refreshes the widgets; the receiver is registered on the
        // first start only.
        init();
    }

    private void init() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
	    filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	    filter.addAction(Intent.ACTION_MEDIA_EJECT);
	    filter.addDataScheme(ContentResolver.SCHEME_FILE);
	    // mAppWidgetManager is null only before the first init, so the receiver is registered
	    // once.
	    if (mAppWidgetManager == null)
	        registerReceiver(mIntentReceiver, filter);
	    mAppWidgetManager = AppWidgetManager.getInstance(this);
	    mUnmounted = false;
	    mScanning = false;
	    mProvider.refreshWidgets(this);
	    	
    }
    
    @Override
    public void onDestroy()
    {
        unregisterReceiver(mIntentReceiver);
        // The count is static on the provider. onDeleted stops the service only after it reaches
        // 0, so that stop is not undone here.
        if(!CWPhotoAppWidgetProvider.hasNoWidgets())
        {
            Intent intent = new Intent(this, com.gardenor.photoviewer.CWPhotoAppWidgetService.class);
            startService(intent);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		init();
    	return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    final void updateMediaState(boolean unmounted, boolean scanning)
    {
        // A repeated identical report is ignored. Going from (false, false) to (true, false)
        // refreshes the widgets once.
        if(unmounted != mUnmounted || scanning != mScanning)
        {
            mUnmounted = unmounted;
            mScanning = scanning;
            mProvider.refreshWidgets(this);
        }
    }


}
