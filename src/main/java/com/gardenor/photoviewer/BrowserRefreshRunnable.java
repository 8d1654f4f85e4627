package com.gardenor.photoviewer;

class BrowserRefreshRunnable implements Runnable {
   final CWBrowser browser;
   final boolean refresh;

   BrowserRefreshRunnable(CWBrowser browser, boolean refresh) {
      this.browser = browser;
      this.refresh = refresh;
   }

   /**
    * Shows or hides the scan dialog with the scanning flag given at construction.
    */
   public void run() {
      this.browser.showScanDialog(this.refresh);
   }
}
