/*
 * Task that reaches through a FavoriteObserver to its mBrowser and sets itemCount to zero when
 * run.
 */
package com.gardenor.photoviewer;

class ResetItemCountRunnable implements Runnable 
{
	final FavoriteObserver holder;
	
	ResetItemCountRunnable(FavoriteObserver holder) 
	{
		this.holder = holder;
	}

	@Override
	public void run() {
		// Only the item count is reset here; nothing is reloaded.
		holder.mBrowser.itemCount = 0;
	}
}
