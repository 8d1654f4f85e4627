/*
 * Shows the folder browser's status view and fills its message from the mount states of the sdcard
 * and nand storage volumes, so when run it both reveals the view and picks one of two texts.
 */
package com.gardenor.photoviewer;

import com.gardenor.os.Environment;
import android.view.View;
import android.widget.TextView;

class FolderStorageStatusRunnable implements Runnable {
    final CWFolderBrowser browser;
    FolderStorageStatusRunnable(CWFolderBrowser fb) {
        super();
        browser = fb;
    }
    
    /**
     * A volume counts as absent when unmounted, removed, bad-removed or shared. The no-storage
     * text appears only when both are absent; otherwise the sdcard message is shown.
     */
    @Override
    public void run() {
        // The view is made visible before its text is set, so it appears even if the text lookup
        // below fails.
        browser.statusView.setVisibility(View.VISIBLE);
        boolean sdcard_is_absent;
        boolean nand_is_absent;
        String text;
        // Each volume's state comes from its own path and is compared by string equality with the
        // Environment constants.
        String sdcard_state = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
        String nand_state = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
        // For example, a volume in the MEDIA_SHARED state counts as absent, and any state outside
        // the four listed counts as present.
        if (sdcard_state.equals(Environment.MEDIA_UNMOUNTED) || sdcard_state.equals(Environment.MEDIA_REMOVED) || sdcard_state.equals(Environment.MEDIA_BAD_REMOVAL) || sdcard_state.equals(Environment.MEDIA_SHARED)) {
            sdcard_is_absent = true;
        } else {
            sdcard_is_absent = false;
        }
        if (nand_state.equals(Environment.MEDIA_UNMOUNTED) || nand_state.equals(Environment.MEDIA_REMOVED) || nand_state.equals(Environment.MEDIA_BAD_REMOVAL) || nand_state.equals(Environment.MEDIA_SHARED)) {
        	nand_is_absent = true;
      } else {
          nand_is_absent = false;
      }
        if (sdcard_is_absent && nand_is_absent) {
        	text = browser.mContext.getResources().getString(R.string.there_is_no_available_storage);
        } else {
            text = browser.mContext.getResources().getString(R.string.cannot_find_sdcard_storage);
        }
        ((TextView)browser.statusView.findViewById(R.id.updateMessage)).setText(text);
    }
}
