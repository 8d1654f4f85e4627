/*
 * Reacts to storage data events for the thumbnail browser and stops its update thread first in
 * both cases. A reset shows the storage status.
 */
package com.gardenor.photoviewer;

import android.view.View;

class ThumbMediaListener implements DataChangeListener {
	final CWThumbBrowser browser;

	ThumbMediaListener(CWThumbBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onReset() {
		browser.stopUpdateThread();
		PhotoLog.warn("CWThumbBrowser", "onUnmounted(): call showStorageStatus()");
		browser.showStorageStatus();
	}

	@Override
	public void onChanged() {
		browser.stopUpdateThread();

		// After a change, the visible view decides the refresh. The directory list is reset and
		// reloaded with code 1000 and no path, and the file grid reloads the current path with
		// code 2000; when neither is visible, nothing reloads.
		browser.hideStorageStatus();
		if (browser.dirList.getVisibility() == View.VISIBLE) {
			browser.mHandler.post(new ThumbDirListResetRunnable(this));
			browser.dispatchUpdate(1000, null, -1, -1);
		}
		else if (browser.fileGrid.getVisibility() == View.VISIBLE)
			browser.dispatchUpdate(2000, browser.currentPath, -1, -1);
	}
}
