/*
 * Refreshes the folder browser's adapter when run, and does nothing if no adapter exists yet.
 */
package com.gardenor.photoviewer;

class FolderRefreshRunnable implements Runnable {
    final CWFolderBrowser browser;

    FolderRefreshRunnable(CWFolderBrowser fdBrowser) {
        browser = fdBrowser;
    }

    public void run() {
        if (browser.adapter != null) {
            browser.adapter.refresh();
        }
    }
}
