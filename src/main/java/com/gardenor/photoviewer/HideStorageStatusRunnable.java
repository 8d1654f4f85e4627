/*
 * Runnable that hides a CWThumbBrowser's status view. It must run on the thread that owns that
 * view.
 */
package com.gardenor.photoviewer;

import android.view.View;

/**
 * Sets the nav bar to GONE, so it also gives up its layout space.
 */
class HideStorageStatusRunnable implements Runnable
{
    final CWThumbBrowser browser;

    HideStorageStatusRunnable(CWThumbBrowser browser)
    {
        this.browser = browser;
    }

    public void run()
    {
        browser.statusView.setVisibility(View.GONE);
    }
}
