/*
 * On any observed change, checks whether the media scanner is running and passes that to
 * updateMediaState, with false first; onChange runs through the given handler.
 */
package com.gardenor.photoviewer;

import android.database.ContentObserver;
import android.os.Handler;

class MediaChangeObserver extends ContentObserver {
   final CWBrowser browser;

   MediaChangeObserver(CWBrowser browser, Handler handler) {
      super(handler);
      this.browser = browser;
   }

   public void onChange(boolean selfChange) {
      boolean scanning = ImageUtils.isMediaScannerScanning(this.browser.getContentResolver());
      this.browser.updateMediaState(false, scanning);
   }
}
