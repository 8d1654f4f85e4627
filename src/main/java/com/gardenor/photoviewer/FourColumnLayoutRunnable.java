package com.gardenor.photoviewer;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Sets the widths of the first four columns, so columns needs at least four entries. Column 0 gets
 * plain LinearLayout params, while 1 to 3 go through browser.marginParams and may carry
 * further settings.
 */
class FourColumnLayoutRunnable implements Runnable {
    final CWFolderBrowser browser;
    final int width0;
    final int width1;
    final int width2;
    final int width3;
    
    FourColumnLayoutRunnable(CWFolderBrowser fb, int width_0, int width_1, int width_2, int width_3) {
        super();
        browser = fb;
        width0 = width_0;
        width1 = width_1;
        width2 = width_2;
        width3 = width_3;
    }
    
    @Override
    public void run() {
        browser.buttons[0].setLayoutParams(new LinearLayout.LayoutParams(width0, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[1].setLayoutParams(browser.marginParams(width1, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[2].setLayoutParams(browser.marginParams(width2, ViewGroup.LayoutParams.WRAP_CONTENT));
        browser.buttons[3].setLayoutParams(browser.marginParams(width3, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
