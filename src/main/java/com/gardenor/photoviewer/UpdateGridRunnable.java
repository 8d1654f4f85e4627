package com.gardenor.photoviewer;

/**
 * Does the same as UpdateListRunnable: shows the root directory view.
 */
class UpdateGridRunnable implements Runnable
{

    final CWThumbBrowser browser;

    UpdateGridRunnable(CWThumbBrowser info)
    {
        this.browser = info;
    }

    public void run()
    {
        browser.setContentViewAsDirView();
    }

}
