/*
 * Handles a tap on a favorites row. It stops the browser's update, then returns the tapped item's
 * path and id as the selection. If the file no longer exists, it shows a long two-line toast
 * instead.
 */
package com.gardenor.photoviewer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

class FavoriteItemClickListener implements OnItemClickListener {
    final CWFavoriteBrowser browser;
    FavoriteItemClickListener(CWFavoriteBrowser cwfavoritebrowser) {
        super();
        browser = cwfavoritebrowser;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View itemView, int index, long id) {
        browser.stopUpdate();
        // A null item ends the click here, after stopUpdate has already run.
        FavoriteItem favoriteitem_instance = (FavoriteItem)browser.adapter.getItem(index);
        if (favoriteitem_instance != null) {
            // Drops pending what=0 messages on the browser's handler before acting on the item.
            browser.mHandler.removeMessages(0);
            if (favoriteitem_instance.mExists == true) {
                browser.returnSelection(favoriteitem_instance.mFilePath, favoriteitem_instance.mId);
            } else {
                String s = browser.getResources().getString(R.string.file_not_exist_line1);
                String s2 = browser.getResources().getString(R.string.file_not_exist_line2);
                Toast.makeText(browser.mContext, s + "\n\n" + s2, Toast.LENGTH_LONG).show();
            }
        }
    }
}
