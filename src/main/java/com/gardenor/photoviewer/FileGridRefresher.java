/*
 * Asks CWThumbBrowser's file adapter to refresh. A run while fileAdapter is null has no effect.
 */
package com.gardenor.photoviewer;

class FileGridRefresher implements Runnable {
   final CWThumbBrowser browser;

   FileGridRefresher(CWThumbBrowser browser) {
      this.browser = browser;
   }

   /**
    * Refreshes the file adapter if it exists, and otherwise does nothing.
    */
   public void run() {
      if(this.browser.fileAdapter != null) {
         this.browser.fileAdapter.refresh();
      }

   }
}
