/*
 * Builds the folder list for the thumbnail browser on a background thread from the external image
 * media store. It first refills the browser's shared bucketNames map with bucket id to display
 * name. It then posts an "all images" entry and one entry per bucket. Each entry holds the
 * bucket's total image count and the ids of at most its first five images by data path. Entries
 * reach the browser through postDirItem, and each one is followed by a delayed updateListRunnable
 * post. The browser's fileStopFlag is checked between rows and between folders so the scan can be
 * cut short.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;

class DirListUpdater extends Thread {
   final CWThumbBrowser browser;

   DirListUpdater(CWThumbBrowser browser, String name) {
      super(name);
      this.browser = browser;
   }

   public void run() {
      Cursor cursor = null;

      // collect bucket id -> bucket name of every image folder
      try {
         String[] bucketProjection = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
         HashMap dirs = this.browser.bucketNames;
         // bucketNames is refilled from scratch. If the query throws, it keeps only the rows read so
         // far.
         dirs.clear();
         // Every image row yields one put, so a bucket with many images writes the same key once
         // per image.
         cursor = this.browser.getContentResolver().query(ImageUtils.externalImageUri, bucketProjection, null, null, "_data ASC");
         // A null cursor or an empty result skips the loop; moveToFirst is false when there are no
         // rows.
         if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
               // Stopping here leaves bucketNames partly filled, and the steps below still run on
               // whatever was read.
               if(this.browser.fileStopFlag) {
                  break;
               }

               dirs.put(cursor.getString(0), cursor.getString(1));
            } while(cursor.moveToNext());
         }
      } catch (Exception e) {
         PhotoLog.errorWithException("CWThumbBrowser", "updateDirList(): bucket info, could not get cursor from database - ", e);
      } finally {
         if(cursor != null) {
            cursor.close();
            cursor = null;
         }
      }

      HashMap buckets = this.browser.bucketNames;
      // An empty map comes from no image rows, a failed query or a stop before the first row, and
      // it shows the storage status instead of a list.
      if(buckets.size() == 0) {
         this.browser.showStorageStatus();
         return;
      }

      Object[] bucketIds = buckets.keySet().toArray();
      if(bucketIds.length <= 0) {
         this.browser.showStorageStatus();
         return;
      }

      this.browser.updateDirThumbList(-1, -1);
      this.browser.hideStorageStatus();
      String[] imageProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
      boolean noImages = false;

      // "all images" pseudo folder, previewed by up to five of its images
      try {
         cursor = this.browser.getContentResolver().query(ImageUtils.externalImageUri, imageProjection, null, null, "_data ASC");
         if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            cursor.getString(1);
            ThumbDirInfo allImages = new ThumbDirInfo(this.browser);
            // The pseudo folder gets a fixed marker string as its path rather than a directory
            // taken from an image.
            allImages.dirPath = ";all_images_folder;%^$&#*@(!)<>?";
            // actualThumbCount keeps the full image count, while idList below holds at most five
            // ids.
            allImages.actualThumbCount = cursor.getCount();
            int count = 0;

            do {
               allImages.idList.add(Long.valueOf(cursor.getLong(0)));
               ++count;
            } while(cursor.moveToNext() && count < 5);

            this.browser.postDirItem(allImages);
            // Each posted entry schedules the list refresh 50 ms later on the browser's handler.
            this.browser.mHandler.postDelayed(this.browser.updateListRunnable, 50L);
         } else {
            // An empty result means the store has no images at all, so the status is shown and
            // noImages skips the per-folder pass.
            if(cursor != null) {
               cursor.close();
               cursor = null;
            }

            this.browser.showStorageStatus();
            noImages = true;
         }
      } catch (Exception e) {
         PhotoLog.errorWithException("CWThumbBrowser", "updateDirList(): all images info, could not get cursor from database - ", e);
      } finally {
         if(cursor != null) {
            cursor.close();
            cursor = null;
         }
      }

      // An exception in the all-images query leaves noImages false, so the per-folder pass still
      // runs.
      if(noImages) {
         return;
      }

      // one entry per folder, previewed by up to five of its images
      for(int i = 0; i < bucketIds.length && !this.browser.fileStopFlag; ++i) {
         String bucketId = (String)bucketIds[i];

         try {
            // The bound bucket_id argument limits rows to this bucket's images, again ordered by
            // path.
            cursor = this.browser.getContentResolver().query(ImageUtils.externalImageUri, imageProjection, "bucket_id=?", new String[]{bucketId}, "_data ASC");
            if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
               // The folder path is the parent of the first row's path, which is the smallest
               // _data value in the bucket.
               String dirPath = ImageUtils.getParentPath(cursor.getString(1));
               ThumbDirInfo folder = new ThumbDirInfo(this.browser);
               folder.dirPath = dirPath;
               folder.actualThumbCount = cursor.getCount();
               int count = 0;

               do {
                  folder.idList.add(Long.valueOf(cursor.getLong(0)));
                  ++count;
               } while(cursor.moveToNext() && count < 5);

               this.browser.postDirItem(folder);
               this.browser.mHandler.postDelayed(this.browser.updateListRunnable, 50L);
            }
         } catch (Exception e) {
            // A failure on one folder is logged, and the loop moves on to the next folder.
            PhotoLog.errorWithException("CWThumbBrowser", "updateDirList(): each folder, could not get cursor from database - ", e);
         } finally {
            if(cursor != null) {
               cursor.close();
               cursor = null;
            }
         }
      }
   }
}
