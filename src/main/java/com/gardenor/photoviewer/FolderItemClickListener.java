package com.gardenor.photoviewer;

import android.view.View;
import android.widget.AdapterView;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
    final CWFolderBrowser browser;

    FolderItemClickListener(CWFolderBrowser fdBrowser) {
        browser = fdBrowser;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        browser.stopUpdateThread();

        // A directory item becomes the new currentPath and is saved as the previous folder path
        // before the folder is shown.
        if (browser.adapter.isDirectory(position)) {
            browser.currentPath = (String) browser.adapter.getItem(position);
            PhotoViewerPrefs.setFolderBrowserPrevDirPath(browser.mContext, browser.currentPath);
            browser.updateButtons(browser.currentPath, false);
            browser.loadFolder(browser.currentPath);
        }
        else {
            // Pending message 0 is dropped before the image opens.
            browser.mHandler.removeMessages(0);
            PhotoViewerPrefs.setPrevSelectedDirPath(browser.mContext, browser.currentPath);

            String fileName = (String) browser.adapter.getItem(position);
            // The path is joined by plain concatenation, so currentPath is expected to end with a
            // separator.
            browser.openSelection(browser.currentPath + fileName, browser.getIdAt(position));
        }
    }
}
