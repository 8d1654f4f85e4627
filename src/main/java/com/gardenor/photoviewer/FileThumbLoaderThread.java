/*
 * Background loader for the thumbnail grid of one folder. It queries MediaStore for the ids and
 * orientations of the images directly inside folderPath, sorted by path, or of every image for the
 * all-images marker. It then computes a window of at most 100 cursor positions around the visible
 * range. The window is published in browser.first and browser.last and used to trim
 * fileThumbCache. Missing micro thumbnails are decoded and passed to browser.postFileThumb. The
 * work ends early when browser.thumbStopFlag is set or when the cache becomes null.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.util.HashMap;

// Loads the thumbnails of the visible range first, then up to 100 items around it.
class FileThumbLoaderThread extends Thread {
	final CWThumbBrowser browser;
	final String folderPath;
	/**
	 * Visible cursor positions from the caller. Negative values mean unknown and are replaced in
	 * run.
	 */
	final int startIndex;
	final int endIndex;

	FileThumbLoaderThread(CWThumbBrowser browser, String name, String folderPath,
			int startIndex, int endIndex) {
		super(name);
		this.browser = browser;
		this.folderPath = folderPath;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public void run() {
		// Every item uses the micro thumbnail kind, fetched by image id.
		int thumbKind = MediaStore.Images.Thumbnails.MICRO_KIND;
		Cursor cursor = null;
		String[] fids = {
				ImageColumns._ID,
				ImageColumns.ORIENTATION
		};

		try {
			StringBuilder sb = new StringBuilder();
			String where = null;
			String[] whereArgs = null;

			// Selects files directly inside folderPath; the NOT LIKE pattern drops deeper
			// subfolders. E.g. with /p/, /p/a.jpg matches and /p/s/b.jpg does not.
			sb.append(ImageColumns.DATA + " LIKE ?");
			sb.append(" AND " + ImageColumns.DATA + " NOT LIKE ?");
			where = sb.toString();
			// The NOT LIKE test means subfolders only when folderPath ends with a slash. Without
			// it, /p would also match /pq.jpg. A % or _ in the path also acts as a LIKE wildcard.
			whereArgs = new String[] {folderPath + "%", folderPath + "%/%"};
			// For this marker value no where clause is used, so every image is queried.
			if (folderPath.equals(";all_images_folder;%^$&#*@(!)<>?")) {
				where = null;
				whereArgs = null;
			}

			cursor = browser.getContentResolver().query(ImageUtils.externalImageUri,
					fids,
					where,
					whereArgs,
					ImageColumns.DATA + " ASC");

			// A null cursor returns without clearing the cache or refreshing the grid.
			if (cursor == null)
				return;

			// An empty result still notifies and refreshes, so the view shows no files.
			if (cursor.getCount() <= 0 || cursor.moveToFirst() == false) {
				browser.clearFileThumbCache();
				browser.mHandler.postDelayed(browser.updateGridRunnable, 50);
				return;
			}

			// The visible range is offset1..offset2. A negative end means the first 20 items, or
			// fewer in a smaller folder. The rest of the 100-item budget is split around it.
			int dispNum=20;
			int itemCount = cursor.getCount();
			int numDisplay = 100;		

			// A folder with fewer than 100 images shrinks the budget to its own size.
			if (numDisplay > itemCount)
				numDisplay = itemCount;
			int offset1 = startIndex;
			if (offset1 < 0)
				offset1 = 0;

			int offset2 = endIndex;
			if (offset2 < 0) 
				if(itemCount<dispNum)	
					offset2 = itemCount -1;
				else
					offset2 = dispNum -1;		

			// E.g. 500 items with range 40..59 gives count 20, left 40 and right 40, so the sides
			// are 0..39 and 60..99.
			int count = offset2 - offset1 + 1;
			int extra = numDisplay - count;
			int leftCount = extra / 2;

			// leftCount cannot exceed offset1, the number of items before the visible range.
			if (leftCount > offset1)
				leftCount = offset1;

			int rightCount = numDisplay - count - leftCount;

			// Near the end, the right side shrinks to what remains and the left side takes the
			// rest. E.g. 120 items with range 100..119 gives right 0 and left 80 (20..99).
			if (itemCount < offset2+1 + rightCount) {                          
				rightCount = itemCount - (offset2+1);
				leftCount = numDisplay - count - rightCount;
			}

			int dispStart = offset1;
			int dispEnd = offset2;

			int leftStart, leftEnd;
			int rightStart, rightEnd;

			// An empty side points at the visible edge, so its pass only revisits an item that is
			// already cached.
			if (leftCount == 0) {
				leftStart = dispStart;
				leftEnd = dispStart;
			}
			else {
				leftEnd = dispStart-1;
				leftStart = leftEnd - leftCount + 1;
			}

			if (rightCount == 0) {
				rightStart = dispEnd;
				rightEnd = dispEnd;
			}
			else {
				rightStart = dispEnd + 1;
				rightEnd = rightStart + rightCount - 1;
			}

			// The span bounds are stored and passed to trimFileThumbCache before any thumbnail is
			// fetched.
			browser.first = leftStart;
			browser.last = rightEnd;

			browser.trimFileThumbCache(browser.first, browser.last);
			browser.mHandler.postDelayed(browser.updateGridRunnable, 50);//refresh

			boolean fetchedAny = false;

			// The cursor is placed on the first visible item. dispStart then advances in step with
			// moveToNext.
			cursor.moveToPosition(dispStart);

			// Visible items load first, each with a refresh posted 50 ms later. A decode that
			// fails or comes back recycled is cached as null.
			while (browser.thumbStopFlag == false) {
				// Column 0 is _ID, the cache key. Column 1 is ORIENTATION, used by rotateBitmap.
				long id = cursor.getLong(0);
				HashMap map = browser.fileThumbCache;

				if (map == null)
					break;
				// A key mapped to null reads as missing, so a thumbnail cached as null is fetched
				// again on the next run.
				if (map.get(id) == null) {
					fetchedAny = true;
					Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(browser.getContentResolver(), id, thumbKind, null);
					Bitmap bitmap2 = null;

					if (bitmap != null && !bitmap.isRecycled()) {
						int orientation = cursor.getInt(1);
						bitmap2 = ImageUtils.rotateBitmap(bitmap, orientation);
					}
					browser.postFileThumb(id, bitmap2);
					browser.mHandler.postDelayed(browser.updateGridRunnable, 50);
				}

				// The loop stops at the cursor end, past dispEnd, on thumbStopFlag, or when the
				// cache becomes null.
				dispStart++;
				if (cursor.moveToNext() == false)
					break;
				if (dispStart > dispEnd)
					break;
			}

			// When every visible thumbnail was already cached, the surrounding items are skipped.
			if (!fetchedAny)
				return;

			// The right side loads before the left, with no per-item refresh.
			int[][] startEndForSides = {{rightStart, rightEnd}, {leftStart, leftEnd}};

			// The stop flag is checked per side and per item, so a stop request ends the run
			// within one thumbnail.
			for (int i = 0; i < 2 && browser.thumbStopFlag == false; ++i) {
				int s = startEndForSides[i][0];

				cursor.moveToPosition(s);

				while (browser.thumbStopFlag == false) {
					long id = cursor.getLong(0);
					HashMap map = browser.fileThumbCache;

					if (map == null)
						break;
					if (map.get(id) == null) {
						Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(browser.getContentResolver(), id, thumbKind, null);
						Bitmap bitmap2 = null;

						if (bitmap != null && !bitmap.isRecycled()) {
							int orientation = cursor.getInt(1);
							bitmap2 = ImageUtils.rotateBitmap(bitmap, orientation);
						}

						browser.postFileThumb(id, bitmap2);
					}

					s++;
					if (cursor.moveToNext() == false)
						break;
					// s moves in step with the cursor, so each side stops after its end index or
					// after the last row.
					if (s > startEndForSides[i][1])
						break;
				}
			}
		}
		catch(Exception e) {
			// Any failure is only logged; the finally block still closes the cursor.
			PhotoLog.warnWithException("CWThumbBrowser", "updateFileThumbList(): could not get cursor from database - ", e);
		}
		finally {
			if (cursor != null) 
				cursor.close();
		}
	}
}
