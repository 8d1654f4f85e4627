package com.gardenor.photoviewer;

import java.util.ArrayList;

class FolderAddTask implements Runnable {
   final ThumbDirInfo folder;
   final CWThumbBrowser browser;

   FolderAddTask(CWThumbBrowser browser, ThumbDirInfo folder) {
      this.browser = browser;
      this.folder = folder;
   }

   /**
    * Appends the folder. The folder is dropped while the list is null.
    */
   public void run() {
      if(this.browser.dirItems != null) {
         ArrayList folders = this.browser.dirItems;
         ThumbDirInfo newFolder = this.folder;
         folders.add(newFolder);
      }

   }
}
