/*
 * Sets the browser's item count to zero and empties its thumbnail map if there is one. It then
 * dispatches an update with code 1000 and arguments -1, -1.
 */
package com.gardenor.photoviewer;

import java.util.HashMap;

class ClearCacheAndReloadRunnable implements Runnable 
{
	final FavoriteObserver holder;
	
	ClearCacheAndReloadRunnable(FavoriteObserver holder) 
	{
		this.holder = holder;
	}

	@Override
	public void run() {
		holder.mBrowser.itemCount = 0;
		HashMap temp = holder.mBrowser.thumbMap;
		if (temp != null)
			temp.clear();
		holder.mBrowser.dispatchUpdate(1000, -1, -1);
	}
}
