/*
 * Deletes one image through ImageUtils.deleteImage, passing the favorites database. On a zero
 * result it removes the entry at position from fileItems, drops its cached thumbnail, decrements
 * fileCount and schedules a grid refresh. At a count of zero it calls setContentViewAsDirView. The
 * result popup is shown in every case.
 */
package com.gardenor.photoviewer;

import java.util.ArrayList;
import java.util.HashMap;

class ItemDeleteTask implements Runnable {
   final CWThumbBrowser browser;
   final long itemId;
   final int position;

   ItemDeleteTask(CWThumbBrowser browser, long itemId, int position) {
      this.browser = browser;
      this.itemId = itemId;
      this.position = position;
   }

   public void run() {
      int result = ImageUtils.deleteImage(this.browser.getContentResolver(), ImageUtils.externalImageUri, this.itemId, this.browser.browser.getFavoriteDb());
      long id = -1L;
      FileItem item = null;
      if(result == 0) {
         if(this.browser.fileItems != null) {
            ArrayList items = this.browser.fileItems;
            // The entry is found by position, not by itemId, so position must still point at the
            // deleted image when this runs.
            item = (FileItem)items.get(this.position);
            if(item != null) {
               id = item.mId;
            }

            items.remove(this.position);
         }

         if(this.browser.fileThumbCache != null) {
            HashMap cache = this.browser.fileThumbCache;
            // If fileItems was null, id stays -1 and the removal targets key -1.
            cache.remove(Long.valueOf(id));
         }

         --this.browser.fileCount;
         this.browser.mHandler.postDelayed(this.browser.updateGridRunnable, 50L);
         if(this.browser.fileCount == 0) {
            this.browser.setContentViewAsDirView();
         }
      }

      ImageUtils.showDeleteResultPopup(this.browser.mContext, result, 100);
   }
}
