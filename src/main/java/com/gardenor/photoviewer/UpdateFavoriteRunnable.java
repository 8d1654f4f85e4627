/*
 * Replaces the cached thumbnail for one media id with a freshly loaded one and schedules the
 * browser refresh after 50 ms. It does nothing when no thumbnail map exists.
 */
package com.gardenor.photoviewer;

class UpdateFavoriteRunnable implements Runnable {
    final CWFavoriteBrowser browser;
    final long mediaId;

    UpdateFavoriteRunnable(CWFavoriteBrowser fvBrowser, long id) {
        browser = fvBrowser;
        mediaId = id;
    }

    public void run() {
        if (browser.thumbMap != null) {
            browser.thumbMap.remove(Long.valueOf(mediaId));
            browser.thumbMap.put(mediaId, ImageUtils.getThumbnail(browser.getContentResolver(), mediaId));
            browser.mHandler.postDelayed(browser.refreshRunnable, 50);
        }
    }
}
