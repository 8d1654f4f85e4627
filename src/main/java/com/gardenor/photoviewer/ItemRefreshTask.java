/*
 * Reloads one thumbnail: it removes the cached entry for itemId, fetches a fresh thumbnail through
 * the content resolver and stores it under the same id. It then schedules a grid refresh 50 ms
 * later. A null fileThumbCache only logs an error.
 */
package com.gardenor.photoviewer;

import android.content.ContentResolver;

import java.util.HashMap;

class ItemRefreshTask implements Runnable {
   final CWThumbBrowser browser;
   final long itemId;

   ItemRefreshTask(CWThumbBrowser browser, long itemId) {
      this.browser = browser;
      this.itemId = itemId;
   }

   public void run() {
      if(this.browser.fileThumbCache == null) {
         PhotoLog.error("CWThumbBrowser", "onContextItemSelected(): fileThumbList == null");
      } else {
         HashMap cache = this.browser.fileThumbCache;
         Long key = Long.valueOf(this.itemId);
         cache.remove(key);
         long id = this.itemId;
         ContentResolver resolver = this.browser.getContentResolver();
         long thumbId = this.itemId;
         cache.put(id, ImageUtils.getThumbnail(resolver, thumbId));
         this.browser.mHandler.postDelayed(this.browser.updateGridRunnable, 50L);
      }

   }
}
