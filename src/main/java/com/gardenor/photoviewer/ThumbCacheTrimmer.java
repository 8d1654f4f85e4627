/*
 * Evicts cached file thumbnails from fileThumbCache for entries of fileItems outside a kept range,
 * removing each FileItem's mId as the key. Items below start are cleared first, then items above
 * end. A negative bound skips its side, and both the list and the cache must be non-null.
 */
package com.gardenor.photoviewer;

import java.util.ArrayList;
import java.util.HashMap;

class ThumbCacheTrimmer implements Runnable {
   final int end;
   final CWThumbBrowser browser;
   final int start;

   ThumbCacheTrimmer(CWThumbBrowser browser, int start, int end) {
      this.browser = browser;
      this.start = start;
      this.end = end;
   }

   // drops cached thumbnails of the items before start and after end
   public void run() {
      if(this.browser.fileItems != null && this.browser.fileThumbCache != null) {
         ArrayList items = this.browser.fileItems;
         HashMap cache = this.browser.fileThumbCache;
         int limit;
         if(this.start >= 0) {
            int startIndex = this.start;
            limit = startIndex;
            // With 3 items and start 7, limit becomes 2, so indices 0 and 1 are cleared and the
            // last item keeps its thumbnail.
            if(startIndex > items.size() - 1) {
               limit = items.size() - 1;
            }

            for(int i = 0; i < limit; ++i) {
               FileItem item = (FileItem)items.get(i);
               if(item != null) {
                  // The id is boxed to Long because the cache is keyed by Long ids.
                  Long id = Long.valueOf(item.mId);
                  cache.remove(id);
               }
            }
         }

         if(this.end >= 0) {
            limit = this.end;
            int next = limit + 1;
            // Clearing begins at end + 1; if that is past the last item, index equals size and the
            // loop returns at once.
            int index = next;
            if(next > items.size() - 1) {
               limit = items.size() - 1;
               index = limit + 1;
            }

            while(true) {
               if(index >= items.size()) {
                  return;
               }

               FileItem item = (FileItem)items.get(index);
               if(item != null) {
                  Long id = Long.valueOf(item.mId);
                  cache.remove(id);
               }

               ++index;
            }
         }
      }

   }
}
