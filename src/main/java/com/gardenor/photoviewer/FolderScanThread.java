/*
 * Background thread that lists the MediaStore images whose path starts with dirPrefix, sorted by
 * path, and splits them into the browser's folder and file lists. A row directly under the prefix
 * becomes a file entry with its media id; a deeper row becomes a folder entry named after its
 * first subdirectory, with id -1. Each entry schedules a refresh 50 ms later. When nothing
 * matches, a second query over all images decides between showing the storage status and posting
 * EmptyFolderGoUpRunnable.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.provider.MediaStore;

class FolderScanThread extends Thread {
  private final String dirPrefix;
  
  final CWFolderBrowser browser;
  
  FolderScanThread(CWFolderBrowser browser, String name, String path) {
    super(name);
    this.browser = browser;
    this.dirPrefix = path;
  }
  
  public void run() {
    String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    Cursor c = null;
    try {
		String userCriteria4Dir = "_data LIKE ?";
		String[] criteriaArgs = { this.dirPrefix + "%" };
		String sortOrder = "_data ASC";
		c = browser.getContentResolver().query(ImageUtils.externalImageUri, 
				projection, userCriteria4Dir, criteriaArgs, sortOrder);
		if (c != null) {
		  this.browser.clearLists();
		  if (c.getCount() > 0 && c.moveToFirst()) {
		    this.browser.hideStatusView();
		    do {
			  // stopRequested ends the scan early, and entries already added stay.
			  if (browser.stopRequested) {
			    break;
			  }
			  long mediaId = c.getLong(0);
			  String filePath = c.getString(1);
			  FolderEntry entry = new FolderEntry(this.browser);
			  // Example: prefix /sdcard/DCIM/ and path /sdcard/DCIM/Camera/a.jpg give name
			  // Camera/a.jpg with the slash at index 6, so folder /sdcard/DCIM/Camera/ is added.
			  String name = filePath.substring(this.dirPrefix.length());
			  int index = name.indexOf('/');
			  if (index >= 0) {
			    name = name.substring(0, index + 1);
			    entry.mName = this.dirPrefix + name;
			    entry.mId = -1L;
			    this.browser.addFolder(entry);
			  } else {
			    entry.mName = name;
			    entry.mId = mediaId;
			    this.browser.addFile(entry);
			  } 
			  this.browser.mHandler.postDelayed(this.browser.refreshRunnable, 50L);
		    } while (c.moveToNext());
		    // Returning inside try still runs the finally block, which closes the cursor.
		    return;
		  }
		  c.close();
		  c = null;
		  // Nothing below this folder: check whether any image exists at all
		  c = browser.getContentResolver().query(ImageUtils.externalImageUri, 
				  projection, null, null, sortOrder);
		  if (c == null || c.getCount() == 0 || !c.moveToFirst()) {
		    this.browser.showStorageStatus();
		  } else {
		    c.close();
		    c = null;
		    this.browser.mHandler.post(new EmptyFolderGoUpRunnable(this));
		  }
		}
	 } catch (Exception e) {
		PhotoLog.errorWithException("CWFolderBrowser", "updateDirAndFileList(): could not get cursor from database - ", e);
	 } finally {
		  if (c != null)
		    c.close(); 
	 }
  }
}
