package com.gardenor.photoviewer;

class UpdateFavoriteRunnable implements Runnable {
    final CWFavoriteBrowser browser;
    final long favoriteId;

    UpdateFavoriteRunnable(CWFavoriteBrowser fvBrowser, long id) {
        browser = fvBrowser;
        favoriteId = id;
    }

    public void run() {
        if (browser.thumbMap != null) {
            browser.thumbMap.remove(Long.valueOf(favoriteId));
            // Replaces the cached thumbnail for this ID and redraws the thumbnails 50 ms later.
            browser.thumbMap.put(favoriteId, ImageUtils.getThumbnail(browser.getContentResolver(), favoriteId));
            browser.mHandler.postDelayed(browser.refreshRunnable, 50);
        }
    }
}
