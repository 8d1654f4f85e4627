/*
 * Holds a CWThumbBrowser and, when run, calls setContentViewAsDirView on it. It keeps no state
 * besides that reference.
 */
package com.gardenor.photoviewer;

/**
 * Does the same as NullPathDirViewRunnable: shows the root directory view.
 */
class RootPathDirViewRunnable implements Runnable
{

    final CWThumbBrowser browser;

    RootPathDirViewRunnable(CWThumbBrowser info)
    {
        this.browser = info;
    }

    public void run()
    {
        browser.setContentViewAsDirView();
    }

}
