package com.gardenor.photoviewer;

import android.view.View;

/**
 * Sets the nav bar to GONE, so it also gives up its layout space.
 */
class HideProgressRunnable implements Runnable
{
    final CWThumbBrowser browser;

    HideProgressRunnable(CWThumbBrowser info)
    {
        this.browser = info;
    }

    public void run()
    {
        browser.statusView.setVisibility(View.GONE);
    }
}
