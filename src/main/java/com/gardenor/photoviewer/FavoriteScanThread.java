/*
 * Background thread that loads favorite thumbnails around a visible range of the favorites list.
 * It queries media id and file path for every favorite and picks a window of at most 100 positions
 * around startIndex..endIndex. It records that window in the browser's first and last fields and
 * asks the browser to trim its thumbnail cache to it. Missing thumbnails are then loaded in order:
 * the visible range, then the positions after it, then those before it, each handed to
 * postThumbnail with a refresh scheduled 50 ms later. The stopThumbUpdate flag or a null thumbMap
 * ends loading part way.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.File;

class FavoriteScanThread extends Thread {
  private final int startIndex;
  
  private final int endIndex;
  
  private final CWFavoriteBrowser browser;
  
  FavoriteScanThread(CWFavoriteBrowser browser, String name, int startIndex, int endIndex) {
    super(name);
    this.browser = browser;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }
  
  public void run() {
    FavoritesDatabase favorites = new FavoritesDatabase(this.browser.mContext);
    Cursor cursor = null;
    
    try {
      String[] projection = { FavoritesDatabase.FavoritesEntry.COLUMN_MEDIA_ID, FavoritesDatabase.FavoritesEntry.COLUMN_DATA };
      cursor = favorites.queryAllFavorites(projection, null);
      if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
        // The window is capped at 100 rows, or at the row count when there are fewer.
        int maxCount = 100;
        int count = cursor.getCount();
        if (count < maxCount)
          maxCount = count; 
        int start = this.startIndex;
        // A negative startIndex counts as position 0.
        if (start < 0)
          start = 0; 
        int end = this.endIndex;
        // A negative endIndex selects the first eight rows, or every row when there are fewer than
        // eight.
        if (end < 0)
          if (count < 8) {
            end = count - 1;
          } else {
            end = 7;
          }  
        // Spare slots are split evenly before and after the visible range, but the before part
        // can't reach past position 0. Example: count 50, start 10, end 17 leaves 42 spare;
        // fromRange 21 is clamped to 10 and toRange becomes 32.
        int remaining = maxCount - (end - start + 1);
        int fromRange = remaining / 2;
        if (fromRange > start)
          fromRange = start; 
        int toRange = maxCount - (end - start + 1) - fromRange;
        // If the after part runs past the last row, it shrinks to what remains and the rest goes
        // before; the new fromRange equals maxCount - count + start, which is at most start
        // because maxCount never exceeds count.
        if (count < end + 1 + toRange) {
          toRange = count - (end + 1);
          fromRange = maxCount - (end - start + 1) - toRange;
        } 
        // Continuing the example: the before range is 0..9 and the after range is 18..49.
        int fromRangeStart = start - fromRange;
        int fromRangeEnd = start - 1;
        // With fromRange 0 the before range becomes just position start, so its later pass reads
        // only that row, which the visible pass already covered.
        if (fromRange == 0)
          fromRangeStart = start; 
        if (fromRange == 0)
          fromRangeEnd = start; 
        int toRangeStart = end + 1;
        int toRangeEnd = toRangeStart + toRange - 1;
        // Likewise, an empty after part becomes just position end.
        if (toRange == 0)
          toRangeStart = end; 
        if (toRange == 0)
          toRangeEnd = end; 
        // first and last span the whole window, from the start of the before-range to the
        // end of the after-range.
        this.browser.first = fromRangeStart;
        this.browser.last = toRangeEnd;
        // Trimming is requested and a refresh scheduled before any thumbnail work starts.
        this.browser.postTrimThumbCache(fromRangeStart, toRangeEnd);
        this.browser.mHandler.postDelayed(this.browser.refreshRunnable, 50L);
        cursor.moveToPosition(start);
        boolean needMore = false;
        while (true) {
          if (!this.browser.stopThumbUpdate && this.browser.thumbMap != null) {
            long entryId = cursor.getLong(0);
            String filePath = cursor.getString(1);
            // Only uncached entries are loaded; needMore records that at least one was missing,
            // and if none were, the neighbouring ranges are not scanned at all.
            if (this.browser.thumbMap.get(entryId) == null) {
              needMore = true;
              Bitmap bitmap = null;
              File file = new File(filePath);
              // A file that no longer exists, or a thumbnail that comes back null or recycled,
              // still posts a null bitmap for that id.
              if (file.exists()) {
                bitmap = ImageUtils.getThumbnail(this.browser.getContentResolver(), entryId);
                if (bitmap == null || bitmap.isRecycled())
                  bitmap = null; 
              } 
              this.browser.postThumbnail(entryId, bitmap);
              this.browser.mHandler.postDelayed(this.browser.refreshRunnable, 50L);
            } 
            start++;
            if (!cursor.moveToNext() || start > end)
              break; 
            continue;
          } 
          break;
        } 
        if (needMore) {
          // Positions after the visible range are filled before those ahead of it.
          int[][] ranges = { { toRangeStart, toRangeEnd }, { fromRangeStart, fromRangeEnd } };
          for (int i = 0; i < 2 && !this.browser.stopThumbUpdate; i++) {
            int pos = ranges[i][0];
            cursor.moveToPosition(pos);
            while (!this.browser.stopThumbUpdate && this.browser.thumbMap != null) {
              long entryId2 = cursor.getLong(0);
              String filePath2 = cursor.getString(1);
              if (this.browser.thumbMap.get(entryId2) == null) {
                Bitmap bitmap2 = null;
                File file2 = new File(filePath2);
                if (file2.exists()) {
                  bitmap2 = ImageUtils.getThumbnail(this.browser.getContentResolver(), entryId2);
                  if (bitmap2 == null || bitmap2.isRecycled())
                    bitmap2 = null; 
                } 
                this.browser.postThumbnail(entryId2, bitmap2);
                this.browser.mHandler.postDelayed(this.browser.refreshRunnable, 50L);
              } 
              pos++;
              if (!cursor.moveToNext() || pos > ranges[i][1])
                break; 
            } 
          } 
        } 
      } 
    } catch (Exception e) {
      PhotoLog.errorWithException("CWFavoriteBrowser", "updateFavoriteList(): could not get cursor from favorite database - ", e);
    } finally {
      if (cursor != null)
        cursor.close(); 
    } 
    
    favorites.close(); 
  }
}
