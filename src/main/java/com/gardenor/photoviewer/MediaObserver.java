/*
 * Content observer whose callbacks run on the Handler passed in. Each change pushes the media
 * scanner's current running state into CWFullscreen.onMediaStateChanged, always with false as the
 * first argument.
 */
package com.gardenor.photoviewer;

import android.database.ContentObserver;
import android.os.Handler;

class MediaObserver extends ContentObserver {
   final CWFullscreen fullscreen;

   MediaObserver(CWFullscreen fullscreen, Handler handler) {
      super(handler);
      this.fullscreen = fullscreen;
   }

   /**
    * Every content change re-reads whether the media scanner is running and reports it. selfChange
    * is ignored.
    */
   public void onChange(boolean selfChange) {
      this.fullscreen.onMediaStateChanged(false, ImageUtils.isMediaScannerScanning(this.fullscreen.getContentResolver()));
   }
}
