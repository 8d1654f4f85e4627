/*
 * Shows the favorites tab inside the parent CWBrowser. onResume builds the adapter and dispatches
 * a full update. That update starts a list loader thread and a thumbnail thread when at least one
 * storage volume is usable, and registers a listener with the browser. The threads hand results
 * back through the post* methods, which queue runnables on mHandler. onPause stops and joins both
 * threads, then drops the adapter, items, thumbnail map and listener, so each resume reloads from
 * scratch. A selection returns a file path, or for pick intents an image URI, optionally routed
 * through CropImage.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import com.gardenor.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class CWFavoriteBrowser extends Activity {
	Context mContext;
	Activity mActivity;
	CWBrowser browser;
	ListView listView;
	View emptyView;
	LayoutInflater mInflater;
	private Thread updateThread;
	private Thread thumbUpdateThread;
	/**
	 * Set by stopUpdate and stopThumbUpdate and cleared by dispatchUpdate; volatile so the worker
	 * threads see the change.
	 */
	volatile boolean stopUpdate = false;
	volatile boolean stopThumbUpdate = false;
	Handler mHandler = new Handler();
	private FavoriteObserver observer;
	/**
	 * onPrepareOptionsMenu enables update and clear only while this is above zero. It is forced to
	 * 0 when both volumes are unavailable and in onPause.
	 */
	int itemCount = 0;
	ArrayList items = new ArrayList();
	int first = 0;
	int last = 0;
	HashMap thumbMap = new HashMap();
	FavoriteAdapter adapter;
	final Runnable refreshRunnable = new FavoriteRefreshRunnable(this);

	/**
	 * what=1000 reloads the list and thumbnails, 2000 reloads thumbnails only, and any other value
	 * just clears the stop flags. arg1 and arg2 go unchanged to FavoriteScanThread; onResume
	 * passes -1, -1.
	 */
	final void dispatchUpdate(int what, int arg1, int arg2) {
		// Clearing both flags first is required: a previous stopUpdate leaves them true.
		this.stopUpdate = false;
		this.stopThumbUpdate = false;
		switch (what) {
		case 1000: {
			startFullUpdate();
			startThumbUpdate(arg1, arg2);
		}
			break;
		case 2000: {
			startThumbUpdate(arg1, arg2);
		}
			break;
		}
	}

	final void postItem(FavoriteItem item) {
		this.mHandler.post(new FavoriteAddEntryRunnable(this, item));
	}

	/**
	 * Three outcomes. For a pick intent with a crop extra, CropImage is started (crop "circle"
	 * adds circleCrop=true). For a pick intent without one, the image URI is returned. For any
	 * other intent, selected_filepath is returned.
	 */
	final void returnSelection(String path, long id) {
		boolean bPath = true;
		Intent intent;
		if (this.browser.isPickIntent()) {
			Uri pictureUri = ContentUris.withAppendedId(ImageUtils.externalImageUri, id);
			Bundle extra = this.browser.getIntent().getExtras();
			String cropValue = null;
			Bundle newExtra = null;
			if (extra != null) {
				cropValue = extra.getString("crop");
			}

			if (cropValue != null) {
				newExtra = new Bundle();
				if (cropValue.equals("circle")) {
					newExtra.putString("circleCrop", "true");
				}
				intent = new Intent();
				intent.setData(pictureUri);
				intent.setClass(this, CropImage.class);
				intent.putExtras(newExtra);
				// The caller's extras are added after newExtra, so a key present in both takes the
				// caller's value.
				intent.putExtras(extra);
				// Started from the browser with REQUEST_PICK_IMAGE, so the crop result reaches
				// CWBrowser.onActivityResult.
				this.browser.startActivityForResult(intent,
						CWBrowser.REQUEST_PICK_IMAGE);
				// Passing 0, 0 suppresses the transition animation.
				this.browser.overridePendingTransition(0, 0);
				bPath = false;
			} else {
				intent = new Intent(null, pictureUri);
				// A bitmap is attached only when return-data is true and makeBitmap returns
				// non-null; otherwise only the URI is returned.
				if ((extra != null) && (extra.getBoolean("return-data") == true)) {
					Bitmap bitmap = BitmapLoader.makeBitmap(-1, 100 * 1024, pictureUri,
							getContentResolver());
					if (bitmap != null) {
						intent.putExtra("data", bitmap);
					}
				}
				// The result is set on the browser, the activity the caller started, not on this
				// tab.
				this.browser.setResult(RESULT_OK, intent);
				finish();
				bPath = false;
			}
		}
		// Still true only when the intent is not a pick intent.
		if (bPath) {
			intent = new Intent();
			intent.putExtra("selected_filepath", path);
			this.browser.setResult(RESULT_OK, intent);
			finish();
		}
	}

	final void postClearItems() {
		this.mHandler.post(new FavoriteClearListRunnable(this));
	}

	private void startFullUpdate() {
		String sdCardState = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
		String nandState = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
		// A volume is unavailable in any of four states: unmounted, removed, bad removal or
		// shared.
		boolean sdCardUnavailable = sdCardState.equals(Environment.MEDIA_UNMOUNTED) || sdCardState.equals(Environment.MEDIA_REMOVED) || sdCardState.equals(Environment.MEDIA_BAD_REMOVAL) || sdCardState.equals(Environment.MEDIA_SHARED);
		boolean nandUnavailable = nandState.equals(Environment.MEDIA_UNMOUNTED) || nandState.equals(Environment.MEDIA_REMOVED) || nandState.equals(Environment.MEDIA_BAD_REMOVAL) || nandState.equals(Environment.MEDIA_SHARED);
		// The loader is skipped only when both volumes are unavailable. For example, SD card
		// removed with internal storage mounted still loads.
		if ((sdCardUnavailable) && (nandUnavailable)) {
			this.itemCount = 0;
			postHideEmptyView();
		} else {
			// Kept in a field so stopUpdate can join it.
			this.updateThread = new FavoriteListLoader(this, "FavoriteUpdateThread_All");
			this.updateThread.start();
		}
	}

	final void postThumbnail(long picId, Bitmap bitmap) {
		this.mHandler.post(new FavoriteBitmapPutRunnable(this, picId, bitmap));
	}

	private void setupViews() {
		setContentView(R.layout.cw_browser_favorite);

		this.listView = ((ListView) findViewById(R.id.favoriteList));
		this.listView
				.setOnItemClickListener(new FavoriteItemClickListener(this));
		this.listView.setOnScrollListener(new FavoriteScrollListener(this));
		this.emptyView = findViewById(R.id.hint_icon);
		// The hint view starts hidden; the posted runnables control it afterward.
		this.emptyView.setVisibility(View.GONE);
	}

	final void stopThumbUpdate() {
		if (this.thumbUpdateThread != null) {
			// Same pattern as stopUpdate: set the flag, join, and clear the field even if the join
			// was interrupted.
			this.stopThumbUpdate = true;
			try {
				this.thumbUpdateThread.join();
			} catch (InterruptedException ex) {
				PhotoLog.warnWithException("CWFavoriteBrowser",
						"stopUpdateThumbThread(): join interrupted - ", ex);
			}
			this.thumbUpdateThread = null;
		}
	}

	final void stopUpdate() {
		if (this.updateThread != null) {
			this.stopUpdate = true;
			try {
				this.updateThread.join();
			} catch (InterruptedException ex) {
				PhotoLog.warnWithException("CWFavoriteBrowser",
						"stopUpdateThread(): join interrupted - ", ex);
			}
			this.updateThread = null;
		}
		// Also stops the thumbnail thread, so onPause needs only this one call.
		stopThumbUpdate();
	}

	final void postTrimThumbCache(int first, int last) {
		mHandler.post(new FavoriteCacheTrimmer(this, first,
				last));
	}

	private void startThumbUpdate(int arg1, int arg2) {
		String sdCardState = Environment.getStorageState(Environment
				.getSdcardStorageDirectory().getPath());
		String nandState = Environment.getStorageState(Environment
				.getNandStorageDirectory().getPath());
		boolean bSdCardStorageUnavailable = sdCardState.equals(Environment.MEDIA_UNMOUNTED)
				|| sdCardState.equals(Environment.MEDIA_REMOVED)
				|| sdCardState.equals(Environment.MEDIA_BAD_REMOVAL)
				|| sdCardState.equals(Environment.MEDIA_SHARED);

		boolean bNandStorageUnavailable = nandState.equals(Environment.MEDIA_UNMOUNTED)
				|| nandState.equals(Environment.MEDIA_REMOVED)
				|| nandState.equals(Environment.MEDIA_BAD_REMOVAL)
				|| nandState.equals(Environment.MEDIA_SHARED);

		// Starts when at least one volume is available, the mirror of the skip rule in
		// startFullUpdate.
		if (!bSdCardStorageUnavailable || !bNandStorageUnavailable) {
			this.thumbUpdateThread = new FavoriteScanThread(this,
					"FavoriteUpdateThread_ThumbAll", arg1, arg2);
			this.thumbUpdateThread.start();
		}
	}

	final void postShowEmptyView() {
		this.mHandler.post(new FavoriteStorageStatusRunnable(this));
	}

	final void postHideEmptyView() {
		this.mHandler.post(new FavoriteHideViewRunnable(this));
	}

	public void onBackPressed() {
		// Finishes this tab, then forwards the back press to the hosting browser.
		finish();
		this.browser.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int index = menuInfo.position;
		// The context menu position is used directly as the adapter index.
		FavoriteItem listItem = (FavoriteItem) this.adapter.getItem(index);
		
		// A missing item is only logged; the menu event is still reported as handled.
		if(listItem == null) {
			PhotoLog.error("CWFavoriteBrowser", "onContextItemSelected(): listItem is null");
		} else {
			final long id = listItem.mId;
			// Ids match onCreateContextMenu: 2 view, 6 share, 3 rotate counter-clockwise, 4 rotate
			// clockwise, 1 remove.
			switch (item.getItemId()) {
			case 2: {
				Uri uri = ImageUtils.buildImageUri(ImageUtils.externalImageUri, id);
				ImageUtils.showDetailPopup(this, uri, this.mHandler);
			}
				break;
			case 1: {
				final long favoriteId = listItem.mFavoriteId;
				// Removal happens only after confirmation. The runnable gets the favorite row id,
				// the list position and the image id.
				ImageUtils.showCancelConfirmDialog(this, this.mHandler, new RemoveFavoriteRunnable(this, favoriteId, index, id));
			}
				break;
			case 3:
			case 4: {
				// Id 3 gives clockwise=false and id 4 gives clockwise=true, matching the menu
				// labels.
				boolean clockwise = item.getItemId() == 3 ? false : true;
				ImageUtils.rotateImage(this, clockwise, id, this.mHandler,	new UpdateFavoriteRunnable(this, id));
			}
				break;
			case 6: {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				Uri path = ImageUtils.buildImageUri(ImageUtils.externalImageUri, id);
				shareIntent.putExtra(Intent.EXTRA_STREAM, path);
				try {
					startActivity(Intent.createChooser(shareIntent,
							getText(R.string.send_to)));
				} catch (ActivityNotFoundException ex) {
					// If no activity can take the chooser, a toast is shown instead of failing.
					Toast.makeText(this, R.string.no_share_app, Toast.LENGTH_SHORT).show();
				}
			}
				break;
			}
		}
		return true;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The parent must be the hosting CWBrowser; it supplies pick detection, results and
		// listener registration.
		this.browser = ((CWBrowser) getParent());
		this.mInflater = LayoutInflater.from(this);
		this.mContext = this;
		this.mActivity = this;

		setupViews();
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View targetView = info.targetView;
		// The target view's tag must be non-null, since toString on null throws.
		menu.setHeaderTitle(targetView.getTag().toString());

		int index = info.position;
		FavoriteItem listItem = (FavoriteItem) this.adapter.getItem(index);
		// For a favorite whose file no longer exists, only removal is offered.
		if (listItem.mExists) {
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.view);
			menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_share);
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.rotate_90_CCW);
			menu.add(Menu.NONE, 4, Menu.NONE, R.string.rotate_90_CW);
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.remove_from_favorite);
		} else {
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.remove_from_favorite);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Option ids: 2 update, 1 clear, 3 search, 0 settings; onPrepareOptionsMenu looks up ids 1
		// and 2.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.update_favorites).setIcon(
				R.drawable.ic_favorite_menu_sync);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_favorites).setIcon(
				R.drawable.ic_favorite_menu_delete);
		menu.add(Menu.NONE, 3, Menu.NONE, android.R.string.search_go).setIcon(
				R.drawable.ic_favorite_menu_search);
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_settings).setIcon(
				R.drawable.ic_favorite_menu_settings);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2: {
			// The sync runnable runs only after the confirm dialog.
			ImageUtils.showConfirmDialog(this, this.mHandler,
					new StartSyncRunnable(this));
		}
			break;
		case 1: {
			ImageUtils.showCancelConfirmDialog(this, this.mHandler, new ClearFavoritesRunnable(this));
		}
			break;
		case 3: {
			onSearchRequested();
		}
			break;
		case 0: {
			Intent intent = new Intent(this, CWSettings.class);
			startActivity(intent);
		}
			break;
		}
		return true;
	}

	protected void onPause() {
		super.onPause();
		// The threads are stopped and joined before the lists they fill are cleared.
		stopUpdate();
		this.adapter = null;
		this.listView.setAdapter(null);
		this.itemCount = 0;
		if (this.items != null) {
			this.items.clear();
		}
		if (this.thumbMap != null) {
			this.thumbMap.clear();
		}
		if (this.observer != null) {
			// Unregistered so the browser's notifications stop reaching a paused tab; onResume
			// registers a new observer.
			this.browser.removeListener(this.observer);
			this.observer = null;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(2).setEnabled(this.itemCount > 0);
		menu.findItem(1).setEnabled(this.itemCount > 0);
		return true;
	}

	protected void onResume() {
		super.onResume();

		this.adapter = new FavoriteAdapter(this);
		if (this.adapter == null) {
			PhotoLog.error("CWFavoriteBrowser", "onResume(): adapter is null");
		} else {
			this.listView.setAdapter(this.adapter);
			// A full reload on every resume, with -1, -1 passed as the thumbnail range.
			dispatchUpdate(1000, -1, -1);
			registerForContextMenu(this.listView);
			this.observer = new FavoriteObserver(this);
			this.browser.addListener(this.observer);
			// remember the favorites tab as the last one entered
			PhotoViewerPrefs.setPrevEnteredBrowserType(this, 2);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
