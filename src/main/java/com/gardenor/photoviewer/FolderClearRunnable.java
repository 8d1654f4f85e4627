/*
 * Runnable that empties the browser's folder and file lists, each only when it isn't null.
 */
package com.gardenor.photoviewer;

class FolderClearRunnable implements Runnable {
  private final CWFolderBrowser browser;
  
  FolderClearRunnable(CWFolderBrowser browser) {
    this.browser = browser;
  }
  
  public void run() {
    if (this.browser.folders != null)
      this.browser.folders.clear(); 
    if (this.browser.files != null)
      this.browser.files.clear(); 
  }
}
