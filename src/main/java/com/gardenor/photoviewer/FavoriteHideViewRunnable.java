/*
 * Runnable that hides the favorite browser's empty view with GONE, so it takes no layout space.
 */
package com.gardenor.photoviewer;

import android.view.View;

class FavoriteHideViewRunnable implements Runnable {
  final CWFavoriteBrowser browser;
  FavoriteHideViewRunnable(CWFavoriteBrowser cwfavoritebrowser) {
      super();
      browser = cwfavoritebrowser;
  }

  @Override
  public void run() {
      browser.emptyView.setVisibility(View.GONE);
  }
}
