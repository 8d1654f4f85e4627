/*
 * Runnable that fills CWFullscreen's item list, then initialises it and updates the counter. With
 * a launch URI the list holds that single item at index 0 and launchedWithUri is set; otherwise
 * loadImages() fills it. allowEdit becomes true only for a file URI.
 */
package com.gardenor.photoviewer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.provider.MediaStore;

import java.util.ArrayList;

class FullscreenLoadRunnable implements Runnable {
  private final CWFullscreen fullscreen;
  
  FullscreenLoadRunnable(CWFullscreen fullscreen) {
    this.fullscreen = fullscreen;
  }
  
  public void run() {
    this.fullscreen.hideStorageStatus();
    if (this.fullscreen.launchUri != null) {
      CWFullscreen.noImages = false;
      this.fullscreen.launchedWithUri = true;
      ArrayList<FullscreenItem> arrayList = this.fullscreen.items;
      arrayList.clear();
      FullscreenItem fullscreenItem = new FullscreenItem(this.fullscreen);
      // A file URI supplies the path directly, and the media id is looked up from that path in the
      // external image store.
      if (this.fullscreen.launchUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
        this.fullscreen.allowEdit = true;
        fullscreenItem.filePath = this.fullscreen.launchUri.getPath();
        fullscreenItem.mId = ImageUtils.findImageIdByPath(this.fullscreen.mContext.getContentResolver(), 
            ImageUtils.externalImageUri, fullscreenItem.filePath);
      } else {
        this.fullscreen.allowEdit = false;
        String str = this.fullscreen.launchUri.toString();
        // Content URIs under the external or internal image store carry the media id as their last
        // segment, from which the file path is looked up; any other URI is kept as is in the
        // item's uri field.
        if (str.startsWith(ImageUtils.externalImageUri.toString())) {
          fullscreenItem.mId = ContentUris.parseId(this.fullscreen.launchUri);
          fullscreenItem.filePath = ImageUtils.getFilePath(
              this.fullscreen.mContext.getContentResolver(), ImageUtils.externalImageUri, fullscreenItem.mId);
        } else if (str.startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
          fullscreenItem.mId = ContentUris.parseId(this.fullscreen.launchUri);
          fullscreenItem.filePath = ImageUtils.getFilePath(this.fullscreen.mContext.getContentResolver(), 
              MediaStore.Images.Media.INTERNAL_CONTENT_URI, fullscreenItem.mId);
        } else {
          fullscreenItem.uri = this.fullscreen.launchUri;
        } 
      } 
      arrayList.add(fullscreenItem);
      this.fullscreen.currentIndex = 0;
    } else {
      this.fullscreen.allowEdit = false;
      this.fullscreen.launchedWithUri = false;
      this.fullscreen.loadImages();
    } 
    this.fullscreen.init();
    this.fullscreen.updateCounter();
  }
}
