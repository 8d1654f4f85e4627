/*
 * Task callback for favorites actions: onStart locks screen orientation for both mActivity and the
 * browser field. onFinish unlocks both, stops updates, hides the empty view and posts a
 * reset-and-reload runnable on the handler.
 */
package com.gardenor.photoviewer;

class FavoriteActionListener implements TaskCallback {
   final CWFavoriteBrowser browser;

   FavoriteActionListener(CWFavoriteBrowser browser) {
      this.browser = browser;
   }

   public void onFinish() {
      ImageUtils.unlockScreenOrientation(this.browser.mContext, this.browser.mActivity);
      ImageUtils.unlockScreenOrientation(this.browser.mContext, this.browser.browser);
      this.browser.stopUpdate();
      this.browser.postHideEmptyView();
      this.browser.mHandler.post(new ResetAndReloadRunnable(this));
   }

   public void onStart() {
      ImageUtils.lockScreenOrientation(this.browser.mContext, this.browser.mActivity);
      ImageUtils.lockScreenOrientation(this.browser.mContext, this.browser.browser);
   }
}
