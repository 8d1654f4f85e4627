package com.gardenor.photoviewer;

/**
 * Runnable that shows the browser's root directory view when run.
 */
class UpdateListRunnable implements Runnable
{
    final CWThumbBrowser browser;

    UpdateListRunnable(CWThumbBrowser info)
    {
        this.browser = info;
    }

    public void run()
    {
        browser.setContentViewAsDirView();
    }

}
