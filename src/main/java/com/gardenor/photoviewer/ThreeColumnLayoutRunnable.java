/*
 * Runnable that applies three stored widths to the folder browser's first three buttons, each with
 * wrap-content height.
 */
package com.gardenor.photoviewer;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Column 0 gets plain LinearLayout params; columns 1 and 2 go through browser.marginParams.
 * Needs at least three columns.
 */
class ThreeColumnLayoutRunnable implements Runnable {
    final CWFolderBrowser browser;
    final int width0;
    final int width1;
    final int width2;
    
    /**
     * Widths are fixed here and applied only when run, so the layout reflects the values passed at
     * creation.
     */
    ThreeColumnLayoutRunnable(CWFolderBrowser fb, int width_0, int width_1, int width_2) {
        super();
        browser = fb;
        width0 = width_0;
        width1 = width_1;
        width2 = width_2;
    }
    
    @Override
    public void run() {
        // Height stays WRAP_CONTENT for all three; only width varies.
        browser.buttons[0].setLayoutParams(new LinearLayout.LayoutParams(width0, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[1].setLayoutParams(browser.marginParams(width1, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[2].setLayoutParams(browser.marginParams(width2, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
