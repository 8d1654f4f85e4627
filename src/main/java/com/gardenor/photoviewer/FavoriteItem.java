/*
 * Holder for one favorite entry, with its file path, media id, favorite id and existence flag,
 * plus a debug string form.
 */
package com.gardenor.photoviewer;

class FavoriteItem {
    String mFilePath;
    long mId;

    long mFavoriteId;
    boolean mExists;

    final CWFavoriteBrowser mBrowser;
    FavoriteItem(CWFavoriteBrowser browser) {
        mBrowser = browser;
    }

    public String toString()
    {
        return "mExists = " + (mExists ? "true" : "false") + ", mFilePath = " + mFilePath + ", mId = " + mId + ", mFavoriteId = " + mFavoriteId;
    }
}
