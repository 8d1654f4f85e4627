/*
 * Keeps the CWThumbBrowser passed in as info. When run, it calls setContentViewAsDirView on it
 * with no checks and no other state.
 */
package com.gardenor.photoviewer;

/**
 * Runnable that shows the browser's root directory view when run.
 */
class NullPathDirViewRunnable implements Runnable
{
    final CWThumbBrowser browser;

    NullPathDirViewRunnable(CWThumbBrowser info)
    {
        this.browser = info;
    }

    public void run()
    {
        browser.setContentViewAsDirView();
    }

}
