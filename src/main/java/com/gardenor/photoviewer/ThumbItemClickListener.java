/*
 * Handles a tap on a row by calling stopUpdateThread and then openDirItem with the tapped
 * position, in that order.
 */
package com.gardenor.photoviewer;

import android.view.View;
import android.widget.AdapterView;

class ThumbItemClickListener implements AdapterView.OnItemClickListener {
   final CWThumbBrowser browser;

   ThumbItemClickListener(CWThumbBrowser browser) {
      this.browser = browser;
   }

   public void onItemClick(AdapterView parent, View view, int position, long id) {
      this.browser.stopUpdateThread();
      this.browser.openDirItem(position);
   }
}
