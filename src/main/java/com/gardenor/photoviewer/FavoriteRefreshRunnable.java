/*
 * Runnable that tells the favorite browser's adapter to refresh, and does nothing while the
 * adapter is still null.
 */
package com.gardenor.photoviewer;

class FavoriteRefreshRunnable implements Runnable {
    final CWFavoriteBrowser browser;
    FavoriteRefreshRunnable(CWFavoriteBrowser favoritebrowser) {
        super();
        browser = favoritebrowser;
    }

    @Override
    public void run() {
        if (browser.adapter != null) {
            browser.adapter.refresh();
        }
    }
}
