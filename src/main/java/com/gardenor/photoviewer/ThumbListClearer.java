package com.gardenor.photoviewer;

import java.util.ArrayList;

class ThumbListClearer implements Runnable {
   final CWThumbBrowser browser;

   ThumbListClearer(CWThumbBrowser browser) {
      this.browser = browser;
   }

   /**
    * Empties the file list in place. Does nothing while the list is null.
    */
   public void run() {
      if(this.browser.fileItems != null) {
         ArrayList items = this.browser.fileItems;
         items.clear();
      }

   }
}
