/*
 * Deletes one favorite row by id. Only when exactly one row was removed does it drop the item at
 * position and its thumbnail, decrement the count without going below zero, schedule a refresh
 * after 50 ms and show the empty view once none remain.
 */
package com.gardenor.photoviewer;

class RemoveFavoriteRunnable implements Runnable {
    final CWFavoriteBrowser browser;
    final long favoriteId;
    final int position;
    final long mediaId;

    RemoveFavoriteRunnable(CWFavoriteBrowser fvBrowser, long id, int pos, long mid) {
        browser = fvBrowser;
        favoriteId = id;
        position = pos;
        mediaId = mid;
    }

    public void run() {
        int result = browser.browser.getFavoriteDb().deleteFavoriteById(favoriteId);
        if (result == 1) {
            if (browser.items != null) {
                browser.items.remove(position);
            }
            if (browser.thumbMap != null) {
                browser.thumbMap.remove(Long.valueOf(mediaId));
            }
            if (browser.itemCount > 0) {
                --browser.itemCount;
            }
            browser.mHandler.postDelayed(browser.refreshRunnable, 50);

            if (browser.itemCount == 0) {
                browser.postShowEmptyView();
            }
        }

        // The popup reports code 0 on success and -1 otherwise, after a 200 delay.
        ImageUtils.showDeleteResultPopup(browser.mContext, (result == 1) ? 0 : -1, 200);
    }
}
