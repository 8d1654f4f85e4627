/*
 * Holds one FolderEntry and appends it to a CWFolderBrowser's folders list when run. The entry is
 * skipped only when it repeats the name of the entry that is currently last.
 */
package com.gardenor.photoviewer;

class AddFolderRunnable implements Runnable {
    final CWFolderBrowser browser;
    final FolderEntry item;

    AddFolderRunnable(CWFolderBrowser fdBrowser, FolderEntry entry) {
        browser = fdBrowser;
        item = entry;
    }

    public void run() {
        // Appends the item unless the last entry has the same name. Only consecutive duplicates
        // are skipped, and a null last entry counts as different. Nothing is added when entries is
        // null.
        if (browser.folders != null) {
            if (browser.folders.size() == 0) {
                browser.folders.add(item);
            }
            else {
                FolderEntry last = browser.folders.get(browser.folders.size() - 1);
                if (last != null) {
                    // Names are compared with equals, so case matters: "/a/" followed by "/A/"
                    // keeps both.
                    if (last.mName.equals(item.mName) == false) {
                        browser.folders.add(item);
                    }
                }
                else {
                    browser.folders.add(item);
                }
            }
        }
    }
}
