/*
 * Background loader for the folder list's preview thumbnails. It snapshots the keys of
 * browser.bucketNames and treats row 0 as all images and row i as bucket keys[i - 1]. It computes
 * a window around the visible rows, publishes it in browser.first and browser.last, and trims
 * dirThumbCache to it. Visible rows load first, and neighbouring rows load only when some visible
 * row needed a new thumbnail. Every thumbnail goes through browser.postDirThumb, and
 * browser.thumbStopFlag is checked between steps so the run can be stopped.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * Loads up to five thumbnails for each directory row. Visible rows come first, then neighbouring
 * rows, for a window of at most 20 rows.
 */
class DirThumbLoaderThread extends Thread
{
	  final CWThumbBrowser browser;
	  /**
	   * Visible row range from the caller. Either value may be negative: a negative firstIndex
	   * becomes 0, and a negative lastIndex is replaced by a default in run.
	   */
	  final int firstIndex, lastIndex;
	  
	  DirThumbLoaderThread(CWThumbBrowser browser, String tname, int firstIdx, int lastIdx)
	  {
	    super(tname);
	    this.browser = browser;
	    this.firstIndex = firstIdx;
	    this.lastIndex = lastIdx;
	  }

	  @Override
	  public void run()
	  {
	    HashMap bucketHash = browser.bucketNames;
	    if (bucketHash.size() == 0)
	    {
	      PhotoLog.error("CWThumbBrowser", "updateDirThumbList(): size of bucketHash is 0");
	      return;
	    }
	    // Set.toArray returns a new array, so later changes to bucketNames during this run do not
	    // shift the row-to-bucket mapping.
	    Object[] keys = bucketHash.keySet().toArray();
	    int bucketHashCount = keys.length;
	    if (bucketHashCount <= 0)
	      return;
	    Cursor cursor = null;
	    // Column 0 is the image id, used as the cache key. Column 1 is the orientation passed to
	    // rotateBitmap.
	    String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
	    // Set when any visible row needed a fetch. Only then does the second pass over the
	    // neighbouring rows run.
	    boolean isChanged = false;
	    // Row 0 is the all-images row with no bucket filter, so there is one more row than there
	    // are keys.
	    int dirCount = bucketHashCount + 1;
	    final int ROWS_COUNT = 20;
	    // For example, 8 buckets plus row 0 give 9 rows, so the window is 9 rows rather than 20.
	    int windowCount = dirCount > ROWS_COUNT ? ROWS_COUNT : dirCount;
	    int firstIdx = firstIndex < 0 ? 0 : firstIndex;
	    // A negative lastIndex means the visible range is unknown. The first four rows are used,
	    // or all rows if fewer: three rows give lastIdx 2.
	    int lastIdx = lastIndex < 0 ? dirCount < 4 ? dirCount - 1 : 3 : lastIndex;
	    // The number of visible rows; with rows 5 to 9 visible it is 5.
	    int curRowsCount = lastIdx - firstIdx + 1;
	    // Spare rows are split between before and after the visible ones, capped by the rows that
	    // exist. With 50 rows and rows 5 to 9 visible: old rows 0 to 4, new rows 10 to 19.
	    int oldCount = (windowCount - curRowsCount) / 2;
	    // The cap keeps the range before the visible rows from going below row 0. With 50 rows and
	    // rows 2 to 6 visible, half the spare is 7, which is cut to 2, so newCount becomes 13 and
	    // covers rows 7 to 19.
	    if (oldCount > firstIdx) oldCount = firstIdx;
	    int newCount = windowCount - curRowsCount - oldCount;
	    // When the tail would run past the last row, the shortfall moves to the rows before.
	    if (dirCount < lastIdx + 1 + newCount) {
	    	// For example, with 30 rows and rows 25 to 29 visible, newCount becomes 0 and oldCount
	    	// becomes 15, which covers rows 10 to 24.
	    	newCount = dirCount - (lastIdx + 1);
	    	oldCount = windowCount - curRowsCount - newCount;
	    }
	    int oldStart, oldEnd;
	    int newStart, newEnd;
	    // A count of zero collapses the range to one row the first pass already covered.
	    if (oldCount == 0) {
	    	oldStart = oldEnd = firstIdx;
	    } else {
	    	oldEnd = firstIdx - 1;
	    	oldStart = oldEnd - oldCount + 1;
	    }
	    if (newCount == 0) {
	    	newStart = newEnd = lastIdx;
	    } else {
	    	newStart =  lastIdx + 1;
	    	newEnd = newStart + newCount - 1;
	    }
	    // The loaded range is published and a refresh is scheduled before any thumbnail is
	    // fetched.
	    browser.first = oldStart;
	    browser.last = newEnd;
	    // The refresh is posted even when every thumbnail is already cached, so the list redraws
	    // after the trim.
	    browser.trimDirThumbCache(browser.first, browser.last);
	    browser.mHandler.postDelayed(browser.updateListRunnable, 50L);
	    
	    //Process current directory rows
	    for (int i = firstIdx; i <= lastIdx; i++) {
	        // thumbStopFlag is read at each row and at each image, so a stop request ends the run
	        // at the next check.
	        if (browser.thumbStopFlag)
	          break;
	        String selection;
	        String[] selectionArgs;
	    	// Row 0 has no selection, so its previews are the first images of all images, ordered
	    	// by _data.
	    	if (i == 0) {
		          selection = null;
		          selectionArgs = null;
	    	} else {
	    		// A row beyond the key snapshot ends the visible pass instead of indexing past
	    		// keys.
	    		if (i - 1 >= keys.length)
		            break;
		          // Row i maps to keys[i - 1] of the snapshot taken at the start.
		          selectionArgs = new String[] { (String)keys[(i - 1)] };
		          selection = "bucket_id=?";
	    	}

	      try {
	        cursor = browser.getContentResolver().query(ImageUtils.externalImageUri, projection, selection, selectionArgs, "_data ASC");
	        if ((cursor != null) && (cursor.moveToFirst()) && (cursor.getCount() > 0))
	        {
	          // k counts every image examined, cached or not. A row whose first five images are
	          // all cached therefore fetches nothing more.
	          int k = 0;
	          while (!browser.thumbStopFlag) {
	        	  // The cache is read again each time. A null cache stops loading this row.
	        	  HashMap thumbs = browser.dirThumbCache;
	        	  if (thumbs == null)
	        		  break;
	        	  // The id is boxed to Long for the lookup, which matches the Long keys held in
	        	  // dirThumbCache.
	        	  long imageIdSub2 = cursor.getLong(0);
	        	  // A key mapped to null reads the same as a missing key, so a null thumbnail is
	        	  // fetched again on a later run.
	        	  if (thumbs.get(imageIdSub2) == null) {
	        		  isChanged = true;
	        		  Bitmap tncThumb = MediaStore.Images.Thumbnails.getThumbnail(browser.getContentResolver(), imageIdSub2, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	        		  Bitmap thumb = null;
	        		  // A null or recycled result is still posted, as null, rather than skipped.
	        		  if ((tncThumb != null) && (!tncThumb.isRecycled()))
	        			  thumb = ImageUtils.rotateBitmap(tncThumb, cursor.getInt(1));
	        		  browser.postDirThumb(imageIdSub2, thumb);
	        		  // Each new thumbnail schedules another refresh.
	        		  browser.mHandler.postDelayed(browser.updateListRunnable, 50L);
	        	  }
	        	  k++;
	        	  boolean hasMore = cursor.moveToNext();
	        	  // Load at most 5 thumbnails per directory
	        	  if ((!hasMore) || (k >= 5))
	        		  break;
	          }
	        }
	      }
	      catch (Exception ex) {
	        // The error is logged and the loop moves on to the next row.
	        PhotoLog.error("CWThumbBrowser", "updateDirThumbList(): cur, all images, could not get cursor from database - " + ex);
	      }
	      finally
	      {
	        // Closing and clearing the cursor here gives every row a fresh query and leaves no
	        // cursor open after the loop.
	        if (cursor != null) {
	          cursor.close();
	          cursor = null;
	        }
	      }
	    }
	    
	    //Process old and new directory rows if needed
	    if (isChanged) {
	    	// The rows after the visible range are processed before the rows before it.
	    	int[][] newAndOldRows = {{newStart, newEnd}, {oldStart, oldEnd}};
	        for (int j = 0; j < 2; j++ ) {
	        	if (browser.thumbStopFlag) break;
	          for (int i = newAndOldRows[j][0]; i <= newAndOldRows[j][1]; i++) {
	            if (browser.thumbStopFlag)
	              break;
	            String selection;
	            String[] selectionArgs;
	            if (i == 0) {
	              selection = null;
	              selectionArgs = null;
	            } else {
	              // When lastIdx lies within the rows, the window keeps i at most dirCount - 1, so
	              // keys[i - 1] stays within the snapshot.
	              selectionArgs = new String[] { (String)keys[(i - 1)] };
	              selection = "bucket_id=?";
	            }
	            
	            try {
	              cursor = browser.getContentResolver().query(ImageUtils.externalImageUri, projection, selection, selectionArgs, "_data ASC");
	              if ((cursor != null) && (cursor.moveToFirst()) && (cursor.getCount() > 0))
	              {
	                int k = 0;
	                while (!browser.thumbStopFlag) {
	                  HashMap thumbs = browser.dirThumbCache;
	                  if (thumbs == null)
	                    break;
	                  long imageIdSub2 = cursor.getLong(0);
	                  if (thumbs.get(imageIdSub2) == null) {
	                	  Bitmap tncThumb = MediaStore.Images.Thumbnails.getThumbnail(browser.getContentResolver(), imageIdSub2, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	                	  Bitmap thumb = null;
	                	  if ((tncThumb != null) && (!tncThumb.isRecycled()))
	                		  thumb = ImageUtils.rotateBitmap(tncThumb, cursor.getInt(1));
	                	  browser.postDirThumb(imageIdSub2, thumb);
	                	  // Neighbour fetches also schedule a refresh each time. Unlike the first
	                	  // pass, they do not set isChanged.
	                	  browser.mHandler.postDelayed(browser.updateListRunnable, 50L);
	                  }
	                  k++;
	                  boolean hasMore = cursor.moveToNext();
	        	      if ((!hasMore) || (k >= 5))
	        		    break;
	                }
	              }
	            }
	            catch (Exception ex) {
	              PhotoLog.error("CWThumbBrowser", "updateDirThumbList(): " +
	                "cur, all images, could not get cursor from database - " + ex);
	            }
	            finally
	            {
	              if (cursor != null) {
	                cursor.close();
	                cursor = null;
	              }
	            }
	          }
	        }
	      }
	      return;
	  }
	}
