package com.gardenor.photoviewer;

class BrowserRefreshRunnable implements Runnable {
   final CWBrowser browser;
   final boolean refresh;

   BrowserRefreshRunnable(CWBrowser browser, boolean refresh) {
      this.browser = browser;
      this.refresh = refresh;
   }

   /**
    * Starts the worker with the refresh flag given at construction.
    */
   public void run() {
      this.browser.startWorker(this.refresh);
   }
}
