/*
 * Hosts the photo browser as three tabs (folders, all images, favorites) and tracks media mount
 * and scanner state for them. handleMediaIntent maps media broadcast actions onto
 * updateMediaState. When the state really changes, updateMediaState stops the worker thread, shows
 * or hides the scan dialog, and starts a fresh worker. Child tabs register DataChangeListener
 * objects, which notifyListeners calls with onReset or onChanged. onStart registers the receiver
 * and content observer and starts a worker; onStop undoes all of that and closes the lazily opened
 * favorites database.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

public class CWBrowser extends TabActivity {
	Context mContext;
	Activity mActivity;
	private TabHost tabHost;
	Handler mHandler = new Handler();
	private Dialog scanDialog = null;
	private boolean unmounted;
	private boolean scanning;
	private BroadcastReceiver mReceiver;
	private Thread workerThread;
	private ContentObserver contentObserver;
	/**
	 * Volatile because stopWorker sets it on the calling thread while notifyListeners reads it on
	 * whatever thread calls it; startWorker clears it.
	 */
	volatile boolean stopRequested = false;
	private boolean enteredFromFullscreen = true;
	private ArrayList listeners;
	private FavoritesDatabase favoriteDb = null;

	void handleMediaIntent(Intent intent) {
		String action = intent.getAction();
		// Mount is ignored, so mounting alone never restarts the worker or touches the dialog.
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			updateMediaState(true, false);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			updateMediaState(false, true);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			updateMediaState(false, false);
		} else {
			// Eject is handled the same way as unmount: unmounted=true, scanning=false.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				updateMediaState(true, false);
			}
		}
	}

	/**
	 * Unlike updateMediaState, this only sets the flag and the dialog; the worker is neither
	 * stopped nor restarted.
	 */
	void showScanDialog(boolean scanning) {
		this.scanning = scanning;
		updateScanDialog(scanning);
	}

	final void updateMediaState(boolean unmounted, boolean scanning) {
		// Only a real change restarts the worker. For example, a second SCANNER_STARTED finds
		// scanning already true and does nothing.
		if ((unmounted != this.unmounted) || (scanning != this.scanning)) {
			// join blocks until the old worker ends, so the replacement started below never runs
			// alongside it.
			stopWorker();
			this.unmounted = unmounted;
			this.scanning = scanning;

			updateScanDialog(scanning);
			startWorker(unmounted);
		}
	}

	private void setupTabs() {
		setContentView(R.layout.cw_browser);

		LayoutInflater factory = LayoutInflater.from(this);
		Resources res;
		int prevEnteredBrowserType;

		tabHost = this.getTabHost();

		res = this.getResources();

		// Tab indexes follow insertion order: 0 folders, 1 all images, 2 favorites. setCurrentTab
		// below uses the saved preference as one of these indexes, and CWFavoriteBrowser stores 2.
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.folderBrowser))
				.setIndicator(
						factory.inflate(R.layout.cw_browser_tab_1, null))
				.setContent(new Intent(this, CWFolderBrowser.class)));
		
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.allImage))
				.setIndicator(
						factory.inflate(R.layout.cw_browser_tab_3, null))
				.setContent(new Intent(this, CWThumbBrowser.class)));
		
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.favorites))
				.setIndicator(
						factory.inflate(R.layout.cw_browser_tab_2, null))
				.setContent(new Intent(this, CWFavoriteBrowser.class)));

		prevEnteredBrowserType = PhotoViewerPrefs.getPrevEnteredBrowserType(this);
		tabHost.setCurrentTab(prevEnteredBrowserType);
	}

	private void startWorker(boolean unmounted) {
		// Must be cleared before the new thread starts, or a flag left true by the last stopWorker
		// would make notifyListeners skip every onChanged.
		this.stopRequested = false;
		this.workerThread = new BrowserLoadThread(this, "BrowserWorker",
				unmounted);
		this.workerThread.start();
	}

	/**
	 * A reset notifies every listener unconditionally. A change is delivered only if no stop was
	 * requested, checked both before and after refreshMediaState, so a stop that arrives during
	 * the query still suppresses onChanged.
	 */
	final void notifyListeners(boolean bReset) {
		if (bReset) {
			// listeners is null before onCreate creates it and after onDestroy, so notifications
			// in those windows are dropped.
			if (listeners != null) {
				int size = listeners.size();
				for (int i = 0; i < size; i++) {
					((DataChangeListener) listeners.get(i)).onReset();
				}
			}
		} else {
			if (!this.stopRequested) {
				// The scanner query runs on the calling thread; only the dialog update is posted
				// to mHandler.
				refreshMediaState();

				if (!this.stopRequested)
					if (listeners != null) {
						int size = listeners.size();
						for (int i = 0; i < size; i++) {
							((DataChangeListener) listeners.get(i)).onChanged();
						}
					}
			}
		}
	}

	private void stopWorker() {
		if (this.workerThread != null) {
			this.stopRequested = true;
			try {
				// The volatile flag set above is the only stop signal sent here; there is no
				// interrupt, so this waits as long as the thread keeps running.
				this.workerThread.join();
			} catch (InterruptedException ex) {
				PhotoLog.warnWithException("CWBrowser",
						"stopWorkerThread(): join interrupted - ", ex);
			}
			// Cleared even when the join was interrupted, so a thread may still be alive after
			// this returns.
			this.workerThread = null;
		}
	}

	private void refreshMediaState() {
		boolean scanning = ImageUtils.isMediaScannerScanning(getContentResolver());
		this.mHandler.post(new BrowserRefreshRunnable(this, scanning));
	}

	public void addListener(DataChangeListener listener) {
		// Ignored while listeners is null. The ArrayList accepts duplicates, so adding the same
		// listener twice makes it fire twice.
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public boolean isPickIntent() {
		String action = getIntent().getAction();
		return Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action);
	}

	public void removeListener(DataChangeListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void updateScanDialog(boolean visible) {
		// A non-null scanDialog is taken to mean the dialog is showing.
		boolean dialogShowing = scanDialog != null;
		// No change requested, so repeated calls with the same value do nothing.
		if (dialogShowing == visible) {
			return;
		}
		if (dialogShowing) {
			// Unlocks orientation before dismissing, pairing with the lock taken when the dialog
			// is shown.
			ImageUtils.unlockScreenOrientation(this.mContext, this.mActivity);
			scanDialog.dismiss();
			scanDialog = null;
		} else if (visible) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text, null);
			((TextView) textEntryView.findViewById(R.id.message))
					.setText(R.string.scanning_sdCard);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.sdScan_stop, new CancelClickListener(this));
			builder.setOnCancelListener(new ExitOnCancelListener(this));
			scanDialog = builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.sdScan_title).setView(textEntryView).create();
			ImageUtils.lockScreenOrientation(mContext, mActivity);
			scanDialog.show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// CWFavoriteBrowser starts CropImage with this code from the browser. On RESULT_OK the
		// crop result is passed through and the browser finishes; any other result leaves it open.
		case CWBrowser.REQUEST_PICK_IMAGE: {
			if (resultCode == Activity.RESULT_OK) {
				setResult(resultCode, data);
				finish();
			}
		}
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		mContext = this;

		// Any non-null value of the extra counts; its content is not examined.
		enteredFromFullscreen = this.getIntent().getStringExtra("entered_from_fullscreen") != null;

		setupTabs();

		listeners = new ArrayList();

		this.mReceiver = new MediaEventReceiver(this);
		this.contentObserver = new MediaChangeObserver(this, this.mHandler);

		// The thread is not kept in a field, so nothing here stops or joins it.
		new CertCheckThread(this, "checkThread").start();
	}
	
	static final int REQUEST_PICK_IMAGE = 3000;
	
	@Override
	protected void onDestroy() {
		if (listeners != null) {
			listeners.clear();
		}

		listeners = null;
		
		// Only a finishing destroy closes the database here; onStop already closes it on every
		// stop.
		if (this.isFinishing())
			closeFavoriteDb();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file: data, and a filter with no data scheme would not match
		// them.
		filter.addDataScheme(ContentResolver.SCHEME_FILE);

		registerReceiver(this.mReceiver, filter);
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.contentObserver);

		// State is reset to mounted and not scanning without asking the system. The worker starts
		// directly, not through updateMediaState, so the scan dialog is not touched here.
		this.unmounted = false;
		this.scanning = false;

		startWorker(false);
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopWorker();
		unregisterReceiver(this.mReceiver);
		getContentResolver().unregisterContentObserver(this.contentObserver);
		
		// getFavoriteDb reopens the database on demand after this.
		closeFavoriteDb();
	}

	/**
	 * Opened lazily. closeFavoriteDb sets the field to null, so the next call opens a new database.
	 */
	public FavoritesDatabase getFavoriteDb() {
		if (this.favoriteDb == null)
			this.favoriteDb = new FavoritesDatabase(this.mContext);
		
		return this.favoriteDb;
	}
	
	public void closeFavoriteDb() {
		if (this.favoriteDb != null) {
			this.favoriteDb.close();
			this.favoriteDb = null;
		}
	}
}
