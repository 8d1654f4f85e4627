package com.gardenor.photoviewer;

import java.util.HashMap;

class ThumbCacheClearer implements Runnable {
   final CWThumbBrowser browser;

   ThumbCacheClearer(CWThumbBrowser browser) {
      this.browser = browser;
   }

   /**
    * Drops every cached file thumbnail. Does nothing while the cache is null.
    */
   public void run() {
      if(this.browser.fileThumbCache != null) {
         HashMap cache = this.browser.fileThumbCache;
         cache.clear();
      }

   }
}
