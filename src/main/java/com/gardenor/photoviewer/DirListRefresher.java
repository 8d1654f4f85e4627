/*
 * Asks CWThumbBrowser's folder adapter to refresh. A run while dirAdapter is null has no effect.
 */
package com.gardenor.photoviewer;

class DirListRefresher implements Runnable {
   final CWThumbBrowser browser;

   DirListRefresher(CWThumbBrowser browser) {
      this.browser = browser;
   }

   /**
    * Refreshes the folder adapter if it exists, and otherwise does nothing.
    */
   public void run() {
      if(this.browser.dirAdapter != null) {
         this.browser.dirAdapter.refresh();
      }

   }
}
