/*
 * Evicts folder preview thumbnails from the browser's dirThumbCache for folders outside a kept
 * range of dirItems. Every id in a folder's idList is removed as a cache key, first for indices
 * below start and then for indices above end. A negative start or end skips that side, and both
 * the list and the cache must be non-null for anything to happen.
 */
package com.gardenor.photoviewer;

import java.util.ArrayList;
import java.util.HashMap;

class FolderCacheTrimmer implements Runnable {
   final int end;
   final CWThumbBrowser browser;
   final int start;

   FolderCacheTrimmer(CWThumbBrowser browser, int start, int end) {
      this.browser = browser;
      this.start = start;
      this.end = end;
   }

   // drops cached folder previews of the folders before start and after end
   public void run() {
      if(this.browser.dirItems != null && this.browser.dirThumbCache != null) {
         ArrayList folders = this.browser.dirItems;
         HashMap cache = this.browser.dirThumbCache;
         int limit;
         if(this.start >= 0) {
            int startIndex = this.start;
            limit = startIndex;
            // Clamping to size - 1 means that with 4 folders and start 10, indices 0 to 2 are
            // cleared and the last folder keeps its previews.
            if(startIndex > folders.size() - 1) {
               limit = folders.size() - 1;
            }

            // Index start itself is kept, since the loop stops below limit.
            for(int i = 0; i < limit; ++i) {
               ThumbDirInfo folder = (ThumbDirInfo)folders.get(i);
               if(folder != null) {
                  for(int j = 0; j < folder.idList.size(); ++j) {
                     Object id = folder.idList.get(j);
                     // Keys are matched by equals, so the Long ids in idList only match Long keys
                     // in the cache.
                     cache.remove(id);
                  }
               }
            }
         }

         if(this.end >= 0) {
            limit = this.end;
            // Clearing begins at end + 1: with end 2 and 6 folders it starts at index 3, while
            // with end 10 index becomes 6, equal to size, and nothing is cleared.
            int next = limit + 1;
            int index = next;
            if(next > folders.size() - 1) {
               limit = folders.size() - 1;
               index = limit + 1;
            }

            while(true) {
               if(index >= folders.size()) {
                  return;
               }

               ThumbDirInfo folder = (ThumbDirInfo)folders.get(index);
               if(folder != null) {
                  for(int j = 0; j < folder.idList.size(); ++j) {
                     Object id = folder.idList.get(j);
                     cache.remove(id);
                  }
               }

               ++index;
            }
         }
      }

   }
}
