/*
 * Runnable that sets stored widths on the folder browser's first two buttons, each with
 * wrap-content height.
 */
package com.gardenor.photoviewer;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Column 0 gets plain LinearLayout params; column 1 goes through browser.marginParams.
 */
class TwoColumnLayoutRunnable implements Runnable {
    final CWFolderBrowser browser;
    final int width0;
    final int width1;
    
    /**
     * Widths are fixed here and applied only when run, so buttons needs at least two entries at
     * that time.
     */
    TwoColumnLayoutRunnable(CWFolderBrowser fb, int width_0, int width_1) {
        super();
        browser = fb;
        width0 = width_0;
        width1 = width_1;
    }
    
    @Override
    public void run() {
        browser.buttons[0].setLayoutParams(new LinearLayout.LayoutParams(width0, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[1].setLayoutParams(browser.marginParams(width1, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
