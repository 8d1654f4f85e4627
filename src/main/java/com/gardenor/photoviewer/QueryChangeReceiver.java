/*
 * On any broadcast, sends an empty message with code 0 to the query browser's updateHandler,
 * without reading the intent.
 */
package com.gardenor.photoviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class QueryChangeReceiver extends BroadcastReceiver {
   final CWPhotoQueryBrowser browser;

   QueryChangeReceiver(CWPhotoQueryBrowser browser) {
      this.browser = browser;
   }

   public void onReceive(Context context, Intent intent) {
      this.browser.updateHandler.sendEmptyMessage(0);
   }
}
