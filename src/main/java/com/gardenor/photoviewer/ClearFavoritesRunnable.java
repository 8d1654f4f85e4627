/*
 * Clears every favorite. It stops the browser's update and deletes all rows by passing -1, which
 * drops the WHERE clause. It then empties the in-memory list and thumbnail map, zeroes the count,
 * refreshes the adapter and shows the empty view.
 */
package com.gardenor.photoviewer;

class ClearFavoritesRunnable implements Runnable {
    final CWFavoriteBrowser browser;

    ClearFavoritesRunnable(CWFavoriteBrowser fvBrowser) {
        browser = fvBrowser;
    }

    public void run() {
        browser.stopUpdate();
        browser.browser.getFavoriteDb().deleteFavoriteById(-1);
        if (browser.items != null) {
            browser.items.clear();
        }

        if (browser.thumbMap != null) {
            browser.thumbMap.clear();
        }

        browser.itemCount = 0;
        if (browser.adapter != null) {
            browser.adapter.refresh();
        }
        browser.postShowEmptyView();
    }
}
