/*
 * Calls goUp on the browser held by the given FolderScanThread. It keeps no browser reference of
 * its own.
 */
package com.gardenor.photoviewer;

class EmptyFolderGoUpRunnable implements Runnable {
  private final FolderScanThread scanner;
  
  EmptyFolderGoUpRunnable(FolderScanThread scanner) {
    this.scanner = scanner;
  }
  
  /**
   * Posted by the scan thread so goUp runs on the handler's thread.
   */
  public void run() {
    this.scanner.browser.goUp();
  }
}
