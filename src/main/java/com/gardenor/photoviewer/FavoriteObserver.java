package com.gardenor.photoviewer;

class FavoriteObserver implements DataChangeListener
{
    final CWFavoriteBrowser mBrowser;
    FavoriteObserver(CWFavoriteBrowser browser) {
        mBrowser = browser;
    }

    /**
     * ResetItemCountRunnable is only queued here, while stopUpdate and postNotifyChanged are called
     * directly.
     */
    public void onReset() {
        mBrowser.mHandler.post(new ResetItemCountRunnable(this));
        mBrowser.stopUpdate();
        mBrowser.postNotifyChanged();
    }

    public void onChanged() {
        mBrowser.stopUpdate();
        mBrowser.postRefreshDone();
        mBrowser.mHandler.post(new ClearCacheAndReloadRunnable(this));
    }
}
