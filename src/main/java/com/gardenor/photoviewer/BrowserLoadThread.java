/*
 * Runs the browser's listener notification on its own named thread, passing along the reset flag
 * fixed at construction.
 */
package com.gardenor.photoviewer;

class BrowserLoadThread extends Thread {
   final CWBrowser browser;
   final boolean reset;

   BrowserLoadThread(CWBrowser browser, String name, boolean reset) {
      super(name);
      this.browser = browser;
      this.reset = reset;
   }

   public void run() {
      this.browser.notifyListeners(this.reset);
   }
}
