package com.gardenor.photoviewer;

class ResetIndexRunnable implements Runnable 
{
	final FavoriteObserver holder;
	
	ResetIndexRunnable(FavoriteObserver holder) 
	{
		this.holder = holder;
	}

	@Override
	public void run() {
		// Only the item count is reset here; nothing is reloaded.
		holder.mBrowser.itemCount = 0;
	}
}
