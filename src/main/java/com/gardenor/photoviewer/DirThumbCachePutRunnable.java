/*
 * Carries one thumbnail, keyed by image id, to CWThumbBrowser's dirThumbCache. The map is written
 * only when the runnable runs, on whichever thread executes it.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

import java.util.HashMap;

class DirThumbCachePutRunnable implements Runnable {
	final CWThumbBrowser browser;
	final long key;
	final Bitmap bitmap;

	DirThumbCachePutRunnable(CWThumbBrowser browser, long key, Bitmap bitmap) {
		this.browser = browser;
		this.key = key;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// Stores the thumbnail in dirThumbCache. Nothing is stored when that cache is null.
		HashMap map = browser.dirThumbCache;

		// The long key is boxed to Long, so a lookup must also use a long, as DirThumbLoaderThread
		// does.
		if (map != null)
			map.put(key, bitmap);
	}
}
