/*
 * Runs an asynchronous MediaStore image query, optionally narrowed by a title LIKE filter, and
 * shows the rows in a PhotoQueryAdapter. Each result cursor passes through setCursor, which swaps
 * it into the adapter and triggers thumbnail loading. loadThumbnails keeps at most one running
 * ThumbnailLoaderThread at a time. A QueryChangeReceiver is registered from onStart to onStop.
 * onDestroy cancels the pending query, closes the loader, empties both handler queues and releases
 * the adapter's cursor.
 */
package com.gardenor.photoviewer;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Search results: the images whose title matches the query of an ACTION_SEARCH intent, one row
 * each with its micro thumbnail, title and shortened path. A tap opens the image in CWFullscreen.
 */
public class CWPhotoQueryBrowser extends ListActivity {
	/**
	 * Storage roots, read lazily by PhotoQueryAdapter to shorten the shown paths.
	 */
	static String sdcardRoot = null;
	static String nandRoot = null;
	/**
	 * Micro thumbnails keyed by ""+_id. ThumbnailLoaderThread fills and trims it.
	 */
	static final HashMap thumbCache = new HashMap();
	/**
	 * Shared by the list query and ThumbnailLoaderThread, so that row positions match.
	 */
	static String[] projection = { BaseColumns._ID, Media.TITLE, ImageColumns.DATA };

	/**
	 * These keep their values across queries. startQuery with a null filter reuses them, so a
	 * requery keeps the last title filter. When both are null, every image is listed.
	 */
	String selection = null;
	String[] selectionArgs = null;
	Cursor currentCursor = null;
	PhotoQueryAdapter adapter;
	Context mContext;
	/**
	 * Both handlers hold this activity. onDestroy removes all of their pending callbacks and
	 * messages, so none of them run after the activity is destroyed.
	 */
	Handler mHandler = new PhotoQueryHandler(this);
	Handler updateHandler = new PhotoRequeryHandler(this);
	private QueryChangeReceiver mReceiver;
	/**
	 * The current loader. loadThumbnails replaces it, and onDestroy closes it and sets it to null.
	 */
	private ThumbnailLoaderThread thumbLoader;

	/**
	 * A non-null filter replaces the title filter; null keeps the current one. A null handler
	 * means the adapter's. The result arrives as token 100 through setCursor.
	 */
	void startQuery(AsyncQueryHandler handler, String filter) {
		if (filter != null) {
			selection = Media.TITLE + " LIKE ?";
			// The filter is wrapped in % on both sides, so "cat" matches any title that contains
			// cat. A % or _ typed by the user also acts as a LIKE wildcard.
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		if (handler == null) {
			handler = adapter.getQueryHandler();
		}
		// No sort order, as in ThumbnailLoaderThread's query.
		handler.startQuery(100, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);
	}

	/**
	 * Called on the UI thread with each query result; message 1 loads the first thumbnails.
	 */
	void setCursor(Cursor c) {
		adapter.changeCursor(c);
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * A loader that is still running is closed before the new one starts.
	 */
	void loadThumbnails(Context context, Handler handler, int firstPosition, int count) {
		// A loader that has already finished is simply replaced. Only a running loader is closed
		// first.
		if (thumbLoader != null && thumbLoader.isRunning()) {
			thumbLoader.close();
		}
		thumbLoader = new ThumbnailLoaderThread(this, context, handler, firstPosition, count);
		thumbLoader.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// query stays null for any intent other than ACTION_SEARCH. startQuery then keeps
		// selection null and lists every image.
		String query = null;
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		// The adapter starts with no cursor. TITLE and DATA are bound to text1 and text2 once
		// setCursor supplies rows.
		adapter = new PhotoQueryAdapter(this, this, R.layout.query_list_item, null,
				new String[] { Media.TITLE, ImageColumns.DATA }, new int[] { R.id.text1, R.id.text2 });
		setListAdapter(adapter);
		ListView listView = getListView();
		listView.setOnScrollListener(new PhotoQueryScrollListener(this));
		// Typing in the list filters it through PhotoQueryAdapter.runQueryOnBackgroundThread.
		listView.setTextFilterEnabled(true);

		// The receiver is created once here and registered in onStart, so it already exists when
		// the first registration happens.
		mReceiver = new QueryChangeReceiver(this);
		// The same query handler is later cancelled with token 100 in onDestroy.
		startQuery(adapter.getQueryHandler(), query);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Any of these media broadcasts reruns the query.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// With the file scheme added, only intents that carry a file: data URI match this filter.
		filter.addDataScheme(ContentResolver.SCHEME_FILE);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id; the viewer shows that one image.
		Intent intent = new Intent();
		intent.setData(ContentUris.withAppendedId(ImageUtils.externalImageUri, id));
		intent.setClass(this, CWFullscreen.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The pending query is cancelled first, so a late result cannot reach setCursor after the
		// adapter's cursor has been released below.
		adapter.getQueryHandler().cancelOperation(100);
		if (thumbLoader != null) {
			thumbLoader.close();
			thumbLoader = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		updateHandler.removeCallbacksAndMessages(null);
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
