/*
 * Handles a tap in the file grid by stopping the update thread and then checking the position
 * against fileItems. For a valid, non-null entry it clears pending what-0 handler messages, saves
 * currentPath as the previous folder and returns the image's path and id.
 */
package com.gardenor.photoviewer;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class ThumbItemOpenListener implements AdapterView.OnItemClickListener {
   final CWThumbBrowser browser;

   ThumbItemOpenListener(CWThumbBrowser browser) {
      this.browser = browser;
   }

   public void onItemClick(AdapterView parent, View view, int position, long id) {
      this.browser.stopUpdateThread();
      ArrayList items = this.browser.fileItems;
      if(items != null && position >= 0 && position < items.size()) {
         FileItem item = (FileItem)items.get(position);
         if(item != null) {
            this.browser.mHandler.removeMessages(0);
            PhotoViewerPrefs.setPrevSelectedDirPath(this.browser.mContext, this.browser.currentPath);
            this.browser.returnSelectedImage(item.filePath, item.mId);
         }
      }

   }
}
