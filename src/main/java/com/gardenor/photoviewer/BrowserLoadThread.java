package com.gardenor.photoviewer;

class BrowserLoadThread extends Thread {
   final CWBrowser browser;
   final boolean refresh;

   BrowserLoadThread(CWBrowser browser, String name, boolean refresh) {
      super(name);
      this.browser = browser;
      this.refresh = refresh;
   }

   /**
    * notifyListeners runs on this worker thread, not on the UI thread.
    */
   public void run() {
      this.browser.notifyListeners(this.refresh);
   }
}
