package com.gardenor.photoviewer;

class FavoriteResetRunnable implements Runnable {
  private final ThumbMediaListener holder;
  
  FavoriteResetRunnable(ThumbMediaListener holder) {
    this.holder = holder;
  }
  
  /**
   * Clears items and the cached thumbnails, then refreshes the adapter. Each null member is
   * skipped.
   */
  public void run() {
    if (this.holder.browser.items != null)
      this.holder.browser.items.clear(); 
    if (this.holder.browser.thumbMap != null)
      this.holder.browser.thumbMap.clear(); 
    if (this.holder.browser.adapter != null)
      this.holder.browser.adapter.refresh();
  }
}
