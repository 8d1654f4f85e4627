/*
 * Appends one folder entry to the browser's dirItems list when run; if that list is null, the
 * entry is dropped.
 */
package com.gardenor.photoviewer;

class FolderAddTask implements Runnable {
   final ThumbDirInfo folder;
   final CWThumbBrowser browser;

   FolderAddTask(CWThumbBrowser browser, ThumbDirInfo folder) {
      this.browser = browser;
      this.folder = folder;
   }

   public void run() {
      if(this.browser.dirItems != null) {
         this.browser.dirItems.add(this.folder);
      }

   }
}
