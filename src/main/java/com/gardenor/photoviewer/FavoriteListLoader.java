/*
 * Background thread that reads every favorite row, wraps each as an item with its file existence
 * checked, and posts it to the browser, toggling the empty view and scheduling refreshes.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;

import java.io.File;

class FavoriteListLoader extends Thread {
	final CWFavoriteBrowser browser;

	FavoriteListLoader(CWFavoriteBrowser cwfavoritebrowser, String s) {
		super(s);
		browser = cwfavoritebrowser;
	}

	@Override
	public void run() {
		FavoritesDatabase favorites;
		Cursor cursor;
		favorites = new FavoritesDatabase(browser.mContext);
		cursor = null;
		try {
			browser.postClearItems();
			// The column order here fixes the indexes read below: 0 is the favorite id, 1 the
			// media id, and 2 the file path.
			cursor = favorites.queryAllFavorites(new String[] { FavoritesDatabase.FavoritesEntry._ID, FavoritesDatabase.FavoritesEntry.COLUMN_MEDIA_ID, FavoritesDatabase.FavoritesEntry.COLUMN_DATA }, null);
			int i;
			if (cursor != null)
				i = cursor.getCount();
			else
				i = 0;
			// The count is set before any row is posted, and the first refresh runs 50 ms later.
			browser.itemCount = i;
			browser.mHandler.postDelayed(browser.refreshRunnable, 50L);
			if (cursor == null || cursor.getCount() <= 0) {
				browser.itemCount = 0;
				browser.postShowEmptyView();
			} else if (cursor.moveToFirst()) {
				browser.postHideEmptyView();
				int cnt = 0;
				do {
					// Lets the browser abandon loading between rows; in that case the empty view
					// is not shown.
					if (browser.stopUpdate)
						break;
					long favorite_id = cursor.getLong(0);
					long id = cursor.getLong(1);
					String s = cursor.getString(2);
					FavoriteItem fitem = new FavoriteItem(browser);
					fitem.mFilePath = s;
					fitem.mFavoriteId = favorite_id;
					fitem.mId = id;
					File file = new File(s);
					fitem.mExists = file.exists();
					browser.postItem(fitem);
					int j = browser.listView.getFirstVisiblePosition();
					int k = browser.listView.getLastVisiblePosition();
					// Refresh the list only when the new item is on screen
					if (cnt >= j && cnt <= k)
						browser.mHandler.postDelayed(browser.refreshRunnable, 50L);
					cnt++;
				} while (cursor.moveToNext());
				if (!browser.stopUpdate && cnt == 0) {
					browser.itemCount = 0;
					browser.postShowEmptyView();
				}
			} else {
				browser.itemCount = 0;
				browser.postShowEmptyView();
			}
		} catch (Exception exception) {
			PhotoLog.errorWithException("CWFavoriteBrowser", "updateFavoriteList(): could not get cursor from favorite database - ",
					exception);
		} finally {
			// The cursor is closed even on failure, and the database is closed after it.
			if (cursor != null)
				cursor.close();
		}
		favorites.close();
	}
}
