package com.gardenor.photoviewer;

class FolderReloadRunnable implements Runnable {
  private final CWFolderBrowser browser;
  
  FolderReloadRunnable(CWFolderBrowser browser) {
    this.browser = browser;
  }
  
  /**
   * Wraps reloadFolder so it can be posted to a handler.
   */
  public void run() {
    this.browser.goUp();
  }
}
