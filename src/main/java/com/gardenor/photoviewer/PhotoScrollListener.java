package com.gardenor.photoviewer;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;

class PhotoScrollListener implements AbsListView.OnScrollListener {
   private int scrollState;
   final CWThumbBrowser browser;

   PhotoScrollListener(CWThumbBrowser browser) {
      this.browser = browser;
      this.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
   }

   /**
    * States are 0 idle, 1 touch scroll and 2 fling.
    */
   public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
      // no reload while flinging (state 2)
      if(totalCount > 0 && this.scrollState != OnScrollListener.SCROLL_STATE_FLING) {
         int lastVisible = firstVisible + visibleCount - 1;
         // A reload is requested only when firstVisible is below first or lastVisible is
         // above last. It is dispatched with the current folder path.
         if(firstVisible < this.browser.first || lastVisible > this.browser.last) {
            this.browser.stopThumbThread();
            this.browser.dispatchUpdate(2001, this.browser.currentPath, firstVisible, lastVisible);
         }
      }

   }

   public void onScrollStateChanged(AbsListView view, int state) {
      this.scrollState = state;
      // a fling that reached the top or the bottom counts as stopped
      boolean atEdge = state == OnScrollListener.SCROLL_STATE_FLING && (view.getFirstVisiblePosition() == 0 || view.getCount() - 1 == view.getLastVisiblePosition());
      if(state == OnScrollListener.SCROLL_STATE_IDLE || state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || atEdge) {
         int firstVisible = this.browser.fileGrid.getFirstVisiblePosition();
         int lastVisible = this.browser.fileGrid.getLastVisiblePosition();
         // -1 means the grid has no visible positions yet. The positions are read from fileGrid,
         // not from the view argument.
         if(firstVisible != AdapterView.INVALID_POSITION && lastVisible != AdapterView.INVALID_POSITION && (firstVisible < this.browser.first || lastVisible > this.browser.last)) {
            this.browser.stopThumbThread();
            this.browser.dispatchUpdate(2001, this.browser.currentPath, firstVisible, lastVisible);
         }
      }

   }
}
