package com.gardenor.photoviewer;

class PrimaryRefresher implements Runnable {
   final CWThumbBrowser browser;

   PrimaryRefresher(CWThumbBrowser browser) {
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
