/*
 * Carries one thumbnail, keyed by image id, to the browser's fileThumbCache when run. The long key
 * is boxed to Long, so readers must also look it up with a long.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

import java.util.HashMap;

class FileThumbCachePutRunnable implements Runnable {
	final CWThumbBrowser browser;
	final long key;
	final Bitmap bitmap;

	FileThumbCachePutRunnable(CWThumbBrowser browser, long key, Bitmap bitmap) {
		this.browser = browser;
		this.key = key;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// Stores the thumbnail in the file cache. Nothing is stored when that cache is null.
		HashMap map = browser.fileThumbCache;

		if (map != null)
			map.put(key, bitmap);
	}
}
