package com.gardenor.photoviewer;

class BrowserRefreshRunnable implements Runnable {
   final CWBrowser browser;
   final boolean scanning;

   BrowserRefreshRunnable(CWBrowser browser, boolean scanning) {
      this.browser = browser;
      this.scanning = scanning;
   }

   /**
    * Shows or hides the scan dialog with the scanning flag given at construction.
    */
   public void run() {
      this.browser.showScanDialog(this.scanning);
   }
}
