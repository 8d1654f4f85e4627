/*
 * Broadcast receiver bound to one CWFullscreen. It never checks an intent's action, so the only
 * filtering comes from how it is registered and from handleMediaBroadcast itself.
 */
package com.gardenor.photoviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaReceiver extends BroadcastReceiver {
   final CWFullscreen fullscreen;

   MediaReceiver(CWFullscreen fullscreen) {
      this.fullscreen = fullscreen;
   }

   /**
    * Every received intent is passed on to handleMediaBroadcast unfiltered.
    */
   public void onReceive(Context context, Intent intent) {
      this.fullscreen.handleMediaBroadcast(intent);
   }
}
