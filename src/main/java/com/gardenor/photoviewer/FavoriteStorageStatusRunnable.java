/*
 * Shows the favourites browser's empty view and sets its text from the state of both storages, SD
 * and NAND, read through com.gardenor.os.Environment. A storage counts as unavailable when its
 * state is unmounted, removed, bad removal or shared. Any other state, such as mounted or
 * checking, counts as available.
 */
package com.gardenor.photoviewer;

import com.gardenor.os.Environment;
import android.view.View;
import android.widget.TextView;

/**
 * Sets the empty view's text from the state of both storages.
 */
class FavoriteStorageStatusRunnable implements Runnable {
	final CWFavoriteBrowser browser;

	FavoriteStorageStatusRunnable(CWFavoriteBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		browser.emptyView.setVisibility(View.VISIBLE);
		String s0 = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());//sd
		String s1 = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());//nand
		boolean b0 = s0.equals(Environment.MEDIA_UNMOUNTED) || s0.equals(Environment.MEDIA_REMOVED)
				|| s0.equals(Environment.MEDIA_BAD_REMOVAL) || s0.equals(Environment.MEDIA_SHARED);
		boolean b1 = s1.equals(Environment.MEDIA_UNMOUNTED) || s1.equals(Environment.MEDIA_REMOVED)
				|| s1.equals(Environment.MEDIA_BAD_REMOVAL) || s1.equals(Environment.MEDIA_SHARED);

		// For example, SD removed and NAND mounted give b0 true and b1 false, so the no-favorite
		// text is shown.
		String s2;

		// The no-device text shows only when SD and NAND are both unmounted, removed, badly
		// removed or shared. Otherwise the no-favorite text shows.
		if (b0 && b1)
			s2 = browser.mContext.getResources().getString(R.string.txt_nodevice);
		else
			s2 = browser.mContext.getResources().getString(R.string.txt_nofavorite);

		((TextView) browser.emptyView.findViewById(R.id.emptyText)).setText(s2);
	}
}
