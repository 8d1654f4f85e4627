/*
 * TaskCallback for a CWThumbBrowser that brackets a task with orientation locks on two targets,
 * mActivity and browser, both through mContext. onFinish undoes onStart on the same two targets in
 * the same order.
 */
package com.gardenor.photoviewer;

/**
 * While a task runs, locks screen orientation on both activities; onFinish unlocks the same pair.
 */
class ThumbBrowserCallback implements TaskCallback {
	final CWThumbBrowser browser;

	ThumbBrowserCallback(CWThumbBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onStart() {
		ImageUtils.lockScreenOrientation(browser.mContext, browser.mActivity);
		ImageUtils.lockScreenOrientation(browser.mContext, browser.browser);
	}

	@Override
	public void onFinish() {
		ImageUtils.unlockScreenOrientation(browser.mContext, browser.mActivity);
		ImageUtils.unlockScreenOrientation(browser.mContext, browser.browser);
	}
}
