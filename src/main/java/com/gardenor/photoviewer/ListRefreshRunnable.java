/*
 * Switches the update thread's browser to its directory content view when run.
 */
package com.gardenor.photoviewer;

class ListRefreshRunnable implements Runnable {
    final FileListUpdateThread holder;

    ListRefreshRunnable(FileListUpdateThread fileListUpdateThread) {
        holder = fileListUpdateThread;
    }

    public void run() {
        holder.browser.setContentViewAsDirView();
    }
}
