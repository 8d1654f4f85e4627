/*
 * When the dialog is cancelled, releases the screen orientation lock on the browser's activity and
 * then finishes the browser.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {
   final CWBrowser browser;

   ExitOnCancelListener(CWBrowser browser) {
      this.browser = browser;
   }

   public void onCancel(DialogInterface dialog) {
      ImageUtils.unlockScreenOrientation(this.browser.mContext, this.browser.mActivity);
      this.browser.finish();
   }
}
