/*
 * Reacts to favorites data events for the favorites browser. A reset stops updates and shows the
 * empty view, and a change stops updates, hides the empty view and queues a cache clear and reload
 * on the browser's handler.
 */
package com.gardenor.photoviewer;

class FavoriteObserver implements DataChangeListener
{
    final CWFavoriteBrowser mBrowser;
    FavoriteObserver(CWFavoriteBrowser browser) {
        mBrowser = browser;
    }

    /**
     * ResetItemCountRunnable is only queued here, while stopUpdate and postShowEmptyView are called
     * directly.
     */
    public void onReset() {
        mBrowser.mHandler.post(new ResetItemCountRunnable(this));
        mBrowser.stopUpdate();
        mBrowser.postShowEmptyView();
    }

    public void onChanged() {
        mBrowser.stopUpdate();
        mBrowser.postHideEmptyView();
        mBrowser.mHandler.post(new ClearCacheAndReloadRunnable(this));
    }
}
