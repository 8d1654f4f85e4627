/*
 * Plain holder for one browser row: a name in mName, a numeric id in mId, and the owning
 * CWFolderBrowser.
 */
package com.gardenor.photoviewer;

/**
 * toString prints both fields, as "mName = x, mId = y".
 */
class FolderEntry {
    String mName;
    long mId;

    final CWFolderBrowser mBrowser;
    FolderEntry(CWFolderBrowser browser) {
        mBrowser = browser;
    }

    public String toString()
    {
        return "mName = " + mName + ", mId = " + mId;
    }
}
