/*
 * When the photo query list stops, or a fling reaches either end, requests 20 thumbnails starting
 * from the browser's current cursor position.
 */
package com.gardenor.photoviewer;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class PhotoQueryScrollListener implements OnScrollListener {
    final CWPhotoQueryBrowser browser;
    PhotoQueryScrollListener(CWPhotoQueryBrowser cwphotoquerybrowser) {
        super(); browser = cwphotoquerybrowser;
    }
    
    /**
     * Scroll movement alone triggers nothing; loading waits for a state change.
     */
    @Override
    public void onScroll(AbsListView view, int i, int j, int k) {
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int i) {
        // flinging that has reached either end of the list
        boolean fling_at_edge = i == OnScrollListener.SCROLL_STATE_FLING && (view.getFirstVisiblePosition() == 0 || view.getCount() - 1 == view.getLastVisiblePosition());
        
        if (i == OnScrollListener.SCROLL_STATE_IDLE || fling_at_edge) {
            // Falls back to position 0 when there is no open cursor.
            int visiblestartPosition = 0;
            if (browser.currentCursor != null && !browser.currentCursor.isClosed()) {
                // Uses the cursor's own position, not the list's first visible row.
                visiblestartPosition = browser.currentCursor.getPosition();
            }
            browser.loadThumbnails(browser.mContext, browser.mHandler, visiblestartPosition, 20);
        }
    }
}
