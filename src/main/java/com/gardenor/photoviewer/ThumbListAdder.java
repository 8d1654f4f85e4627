package com.gardenor.photoviewer;

import java.util.ArrayList;

class ThumbListAdder implements Runnable {
   final FileItem item;
   final CWThumbBrowser browser;

   ThumbListAdder(CWThumbBrowser browser, FileItem item) {
      this.browser = browser;
      this.item = item;
   }

   /**
    * Appends the item to the file list. The item is dropped if the list is null.
    */
   public void run() {
      if(this.browser.fileItems != null) {
         ArrayList items = this.browser.fileItems;
         FileItem newItem = this.item;
         items.add(newItem);
      }

   }
}
