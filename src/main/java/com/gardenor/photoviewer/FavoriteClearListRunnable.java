/*
 * Runnable that empties the browser's items list, skipping the call when that list is null.
 */
package com.gardenor.photoviewer;

class FavoriteClearListRunnable implements Runnable {
  private final CWFavoriteBrowser browser;
  
  FavoriteClearListRunnable(CWFavoriteBrowser browser) {
    this.browser = browser;
  }
  
  public void run() {
    if (this.browser.items != null)
      this.browser.items.clear(); 
  }
}
