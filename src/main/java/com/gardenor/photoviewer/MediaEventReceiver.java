/*
 * Broadcast receiver that hands every intent it receives to the browser's handleMediaIntent; which
 * intents arrive depends on its registration filter.
 */
package com.gardenor.photoviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaEventReceiver extends BroadcastReceiver {
   final CWBrowser browser;

   MediaEventReceiver(CWBrowser browser) {
      this.browser = browser;
   }

   public void onReceive(Context context, Intent intent) {
      this.browser.handleMediaIntent(intent);
   }
}
