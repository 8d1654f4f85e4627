/*
 * Keeps the favorite browser's loaded range (first..last) covering the visible rows of its list.
 * When visible rows fall outside that range, it stops the thumbnail update and requests the new
 * range through dispatchUpdate with 2000. Both scroll movement and scroll-state changes check the
 * range, and onScroll reads the state recorded by onScrollStateChanged to skip flings.
 */
package com.gardenor.photoviewer;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;

class FavoriteScrollListener implements OnScrollListener {
    final CWFavoriteBrowser browser;
    /**
     * Last state seen by onScrollStateChanged; it starts idle so onScroll checks the range before
     * any state change arrives.
     */
    private int scrollState;
    FavoriteScrollListener(CWFavoriteBrowser favoritebrowser) {
        super();
        browser = favoritebrowser;
        scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    }
    
    /**
     * Skipped while flinging. Otherwise, showing any item outside first..last stops
     * the thumb update and requests the new range. Example: loaded 0..11, now showing 4..15,
     * requests 4..15.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleIndex, int visibleCount, int totalCount) {
        if (totalCount > 0) {
            if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                int last_visible = firstVisibleIndex + visibleCount - 1;
                if (firstVisibleIndex < browser.first || last_visible > browser.last) {
                    browser.stopThumbUpdate();
                    browser.dispatchUpdate(2000, firstVisibleIndex, last_visible);
                }
            }
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {
        scrollState = newState;
        // flinging that has reached either end of the list
        boolean fling_at_edge = newState == OnScrollListener.SCROLL_STATE_FLING && (view.getFirstVisiblePosition() == 0 || view.getCount() - 1 == view.getLastVisiblePosition());
        
        // Checks again on idle, on touch scroll, and on a fling at an edge; a fling in the middle
        // of the list waits for a later state.
        if (newState == OnScrollListener.SCROLL_STATE_IDLE || newState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || fling_at_edge) {
            int First_visible_index = browser.listView.getFirstVisiblePosition();
            int Last_visible_index = browser.listView.getLastVisiblePosition();
            // Positions equal to INVALID_POSITION are ignored; otherwise the same out-of-range
            // test as onScroll applies, read from browser.listView rather than the view argument.
            if (First_visible_index != AdapterView.INVALID_POSITION && Last_visible_index != AdapterView.INVALID_POSITION && (First_visible_index < browser.first || Last_visible_index > browser.last)) {
                browser.stopThumbUpdate();
                browser.dispatchUpdate(2000, First_visible_index, Last_visible_index);
            }
        }
    }
}
