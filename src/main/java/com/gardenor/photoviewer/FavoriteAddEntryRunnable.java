/*
 * Runnable that appends one favorite entry to the browser's items list, doing nothing when that
 * list is null.
 */
package com.gardenor.photoviewer;

class FavoriteAddEntryRunnable implements Runnable {
  private final FavoriteItem entry;
  
  private final CWFavoriteBrowser browser;
  
  FavoriteAddEntryRunnable(CWFavoriteBrowser browser, FavoriteItem entry) {
    this.browser = browser;
    this.entry = entry;
  }
  
  public void run() {
    if (this.browser.items != null)
      this.browser.items.add(this.entry); 
  }
}
