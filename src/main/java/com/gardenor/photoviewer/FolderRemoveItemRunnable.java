/*
 * Runnable that deletes one image by media id through ImageUtils.deleteImage, passing the
 * favorites database too. A result of 0 drops the entry from the file list, then leaves the folder
 * if it became empty or refreshes the adapter.
 */
package com.gardenor.photoviewer;

import java.util.ArrayList;

class FolderRemoveItemRunnable implements Runnable {
  private final CWFolderBrowser browser;
  private final long mediaId;
  
  private final int position;
  
  FolderRemoveItemRunnable(CWFolderBrowser bowser, long mediaId, int position) {
    this.browser = bowser;
    this.mediaId = mediaId;
    this.position = position;
  }
  
  public void run() {
    int result = ImageUtils.deleteImage(this.browser.getContentResolver(), 
        ImageUtils.externalImageUri, this.mediaId, this.browser.browser.getFavoriteDb());
    if (result == 0) {
      ArrayList<FolderEntry> arrayList1 = this.browser.folders;
      ArrayList<FolderEntry> arrayList2 = this.browser.files;
      // position counts folders first, then files, so the folder count is subtracted: with 3
      // folders, position 5 is files index 2.
      arrayList2.remove(this.position - arrayList1.size());
      if (arrayList1.size() == 0 && arrayList2.size() == 0) {
        this.browser.goUp();
      } else if (this.browser.adapter != null) {
        this.browser.adapter.refresh();
      } 
    } 
    ImageUtils.showDeleteResultPopup(this.browser.mContext, result, 100);
  }
}
