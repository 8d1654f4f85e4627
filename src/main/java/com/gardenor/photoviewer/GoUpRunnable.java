/*
 * Runnable that calls goUp on the CWFolderBrowser it was built with.
 */
package com.gardenor.photoviewer;

class GoUpRunnable implements Runnable {
  private final CWFolderBrowser browser;
  
  GoUpRunnable(CWFolderBrowser browser) {
    this.browser = browser;
  }
  
  /**
   * Wraps goUp so it can be posted to a handler.
   */
  public void run() {
    this.browser.goUp();
  }
}
