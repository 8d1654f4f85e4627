package com.gardenor.photoviewer;

import android.widget.LinearLayout;

class ColumnWidthRunnable implements Runnable
{
    final CWThumbBrowser browser;

    final int width;

    ColumnWidthRunnable(CWThumbBrowser thumbbrowser, int i)
    {
        this.browser = thumbbrowser;
        this.width = i;
    }
    
    public void run()
    {
        // Sets only the first nav button's width; its height stays wrap-content.
        this.browser.navButtons[0].setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

}
