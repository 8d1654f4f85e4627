/*
 * Holds one FolderEntry and a CWFolderBrowser, and appends the entry to the browser's files list
 * on whichever thread runs it.
 */
package com.gardenor.photoviewer;

class AddFileRunnable implements Runnable {
  private final FolderEntry entry;
  
  private final CWFolderBrowser browser;
  
  AddFileRunnable(CWFolderBrowser browser, FolderEntry entry) {
    this.browser = browser;
    this.entry = entry;
  }
  
  /**
   * Appends to the file list, and does nothing if the list is null.
   */
  public void run() {
    if (this.browser.files != null)
      this.browser.files.add(this.entry); 
  }
}
