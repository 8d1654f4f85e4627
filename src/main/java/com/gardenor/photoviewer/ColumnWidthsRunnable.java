/*
 * Sets the widths of the browser's first two nav buttons, with heights left to wrap content; the
 * first gets plain LinearLayout params, the second gets params from the browser's createNavParams.
 * navButtons must hold at least two entries.
 */
package com.gardenor.photoviewer;

import android.widget.LinearLayout;

class ColumnWidthsRunnable implements Runnable
{
    final CWThumbBrowser browser;

    final int firstWidth;

    final int secondWidth;

    ColumnWidthsRunnable(CWThumbBrowser thumbbrowser, int firstWidth, int secondWidth)
    {
        this.browser = thumbbrowser;
        this.firstWidth = firstWidth;
        this.secondWidth = secondWidth;
    }

    public void run()
    {
        browser.navButtons[0].setLayoutParams(
        		new LinearLayout.LayoutParams(firstWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        browser.navButtons[1].setLayoutParams(
        		browser.createNavParams(secondWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
