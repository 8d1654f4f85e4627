/*
 * Stops the favorite browser's update, then starts a SyncFavoritesTask over its database that
 * reports to a FavoriteActionListener.
 */
package com.gardenor.photoviewer;

class StartSyncRunnable implements Runnable {
    final CWFavoriteBrowser browser;

    StartSyncRunnable(CWFavoriteBrowser fvBrowser) {
        browser = fvBrowser;
    }

    public void run() {
        browser.stopUpdate();
        new SyncFavoritesTask(browser.mContext, browser.browser.getFavoriteDb(), new FavoriteActionListener(browser)).execute(new String[] { "start" });
    }
}
