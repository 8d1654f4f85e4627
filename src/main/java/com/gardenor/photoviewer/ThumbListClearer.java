/*
 * Empties the browser's fileItems list when run, doing nothing if the list is null.
 */
package com.gardenor.photoviewer;

class ThumbListClearer implements Runnable {
   final CWThumbBrowser browser;

   ThumbListClearer(CWThumbBrowser browser) {
      this.browser = browser;
   }

   public void run() {
      if(this.browser.fileItems != null) {
         this.browser.fileItems.clear();
      }

   }
}
