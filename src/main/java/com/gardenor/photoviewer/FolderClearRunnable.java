package com.gardenor.photoviewer;

class FolderClearRunnable implements Runnable {
  private final CWFolderBrowser browser;
  
  FolderClearRunnable(CWFolderBrowser browser) {
    this.browser = browser;
  }
  
  /**
   * Empties both lists, skipping a null list rather than creating one.
   */
  public void run() {
    if (this.browser.dirList != null)
      this.browser.dirList.clear(); 
    if (this.browser.fileList != null)
      this.browser.fileList.clear(); 
  }
}
