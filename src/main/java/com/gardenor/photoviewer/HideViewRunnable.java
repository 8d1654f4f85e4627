/*
 * Runnable that hides the folder browser's status view with GONE, removing it from the layout.
 */
package com.gardenor.photoviewer;

import android.view.View;

class HideViewRunnable implements Runnable {
    final CWFolderBrowser browser;
    HideViewRunnable(CWFolderBrowser fb) {
        super();
        browser = fb;
    }
    
    @Override
    public void run() {
        browser.statusView.setVisibility(View.GONE);
    }
}
