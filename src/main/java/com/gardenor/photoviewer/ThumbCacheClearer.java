/*
 * Empties the browser's fileThumbCache when run, dropping every cached file thumbnail; a null
 * cache is skipped.
 */
package com.gardenor.photoviewer;

class ThumbCacheClearer implements Runnable {
   final CWThumbBrowser browser;

   ThumbCacheClearer(CWThumbBrowser browser) {
      this.browser = browser;
   }

   public void run() {
      if(this.browser.fileThumbCache != null) {
         this.browser.fileThumbCache.clear();
      }

   }
}
