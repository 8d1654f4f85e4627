/*
 * Passes data-change callbacks to a CWFolderBrowser. Both stop its update thread; a reset shows
 * the storage status, and a change hides it and reloads the current folder.
 */
package com.gardenor.photoviewer;

class FolderDataObserver implements DataChangeListener {
   final CWFolderBrowser browser;

   FolderDataObserver(CWFolderBrowser browser) {
      this.browser = browser;
   }

   @Override
   public void onReset() {
      this.browser.stopUpdateThread();
      this.browser.showStorageStatus();
   }

   @Override
   public void onChanged() {
      this.browser.stopUpdateThread();
      this.browser.hideStatusView();
      this.browser.loadFolder(this.browser.currentPath);
   }
}
