/*
 * Task callback that locks the screen orientation of both the folder browser's mActivity and its
 * browser when a task starts, and unlocks both when it finishes, so orientation stays fixed while
 * the task runs.
 */
package com.gardenor.photoviewer;

class FolderBrowserCallback implements TaskCallback {
    final CWFolderBrowser browser;
    FolderBrowserCallback(CWFolderBrowser fb) {
        super();
        browser = fb;
    }
    
    @Override
    public void onFinish() {
        ImageUtils.unlockScreenOrientation(browser.mContext, browser.mActivity);
        ImageUtils.unlockScreenOrientation(browser.mContext, browser.browser);
    }

    @Override
    public void onStart() {
        ImageUtils.lockScreenOrientation(browser.mContext, browser.mActivity);
        ImageUtils.lockScreenOrientation(browser.mContext, browser.browser);
    }
}
