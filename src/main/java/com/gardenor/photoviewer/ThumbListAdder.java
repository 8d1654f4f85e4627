/*
 * Appends one file item to the browser's fileItems when run; a null list drops the item.
 */
package com.gardenor.photoviewer;

class ThumbListAdder implements Runnable {
   final FileItem item;
   final CWThumbBrowser browser;

   ThumbListAdder(CWThumbBrowser browser, FileItem item) {
      this.browser = browser;
      this.item = item;
   }

   public void run() {
      if(this.browser.fileItems != null) {
         this.browser.fileItems.add(this.item);
      }

   }
}
