package com.gardenor.photoviewer;

/**
 * toString prints both fields, as "mName = x, mId = y".
 */
class FolderInfo {
    String mName;
    long mId;

    final CWFolderBrowser mBrowser;
    FolderInfo(CWFolderBrowser browser) {
        mBrowser = browser;
    }

    public String toString()
    {
        return "mName = " + mName + ", mId = " + mId;
    }
}
