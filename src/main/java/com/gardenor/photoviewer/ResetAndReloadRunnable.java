/*
 * Sets the browser's item count to zero and clears its thumbnail map if one exists. It then
 * dispatches an update with code 1000 and arguments -1, -1.
 */
package com.gardenor.photoviewer;

import java.util.HashMap;

class ResetAndReloadRunnable implements Runnable 
{
	final FavoriteActionListener holder;
	
	ResetAndReloadRunnable(FavoriteActionListener holder) 
	{
		this.holder = holder;
	}

	@Override
	public void run() {
		holder.browser.itemCount = 0;
		HashMap temp = holder.browser.thumbMap;
		if (temp != null)
			temp.clear();
		holder.browser.dispatchUpdate(1000, -1, -1);
	}
}
