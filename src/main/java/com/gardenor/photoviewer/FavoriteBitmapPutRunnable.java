/*
 * Runnable that stores one thumbnail bitmap in the browser's thumbMap under its entry id; when
 * thumbMap is null the bitmap is simply dropped.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

class FavoriteBitmapPutRunnable implements Runnable {
  private final long entryId;
  
  private final Bitmap bitmap;
  
  private final CWFavoriteBrowser browser;
  
  FavoriteBitmapPutRunnable(CWFavoriteBrowser browser, long entryId, Bitmap bitmap) {
    this.browser = browser;
    this.entryId = entryId;
    this.bitmap = bitmap;
  }
  
  public void run() {
    if (this.browser.thumbMap != null)
      this.browser.thumbMap.put(this.entryId, this.bitmap); 
  }
}
