/*
 * Empties a CWThumbBrowser's folder list, reached through the ThumbMediaListener holder. dirItems
 * and dirThumbCache are cleared before dirAdapter.refresh, so the refresh sees the emptied list
 * and cache.
 */
package com.gardenor.photoviewer;

class ThumbDirListResetRunnable implements Runnable {
  private final ThumbMediaListener holder;
  
  ThumbDirListResetRunnable(ThumbMediaListener holder) {
    this.holder = holder;
  }
  
  /**
   * Clears items and the cached thumbnails, then refreshes the adapter. Each null member is
   * skipped.
   */
  public void run() {
    if (this.holder.browser.dirItems != null)
      this.holder.browser.dirItems.clear(); 
    if (this.holder.browser.dirThumbCache != null)
      this.holder.browser.dirThumbCache.clear(); 
    if (this.holder.browser.dirAdapter != null)
      this.holder.browser.dirAdapter.refresh();
  }
}
