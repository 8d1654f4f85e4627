/*
 * Shows the browser's status view and fills its text with a message chosen by the states of two
 * storage volumes, SD card and NAND, read through the imported Environment class. It touches
 * views, so it must run on the UI thread.
 */
package com.gardenor.photoviewer;

import com.gardenor.os.Environment;
import android.view.View;
import android.widget.TextView;

class StorageStatusRunnable implements Runnable
{
    final CWThumbBrowser browser;

    StorageStatusRunnable(CWThumbBrowser browser)
    {
        this.browser = browser;
    }

    public void run()
    {
        // Both flags start true and are cleared only when the matching volume's state is none of
        // the four unavailable states.
        boolean sdcardUnavailable = true;
        boolean nandUnavailable = true;
        String text = "";
        String externalStorageState;
        
        browser.statusView.setVisibility(View.VISIBLE);

        externalStorageState = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());

        // sdcardUnavailable stays true only if the state is one of these four; any other state, including
        // mounted, clears it.
        if ((!externalStorageState.equals(Environment.MEDIA_UNMOUNTED)) &&
            (!externalStorageState.equals(Environment.MEDIA_REMOVED)) &&
            (!externalStorageState.equals(Environment.MEDIA_BAD_REMOVAL)) &&
            (!externalStorageState.equals(Environment.MEDIA_SHARED)))
        {
            sdcardUnavailable = false;
        }

        externalStorageState = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());

        if (((!externalStorageState.equals(Environment.MEDIA_UNMOUNTED))) && 
            (!externalStorageState.equals(Environment.MEDIA_REMOVED)) && 
            (!externalStorageState.equals(Environment.MEDIA_BAD_REMOVAL)) && 
            (!externalStorageState.equals(Environment.MEDIA_SHARED)))
        {
            nandUnavailable = false;
        }

        // The combined message appears only when both volumes are unavailable; for example, a
        // removed SD card with mounted NAND still gets the NAND-only string.
        if (sdcardUnavailable &&  nandUnavailable)
        {
            text = this.browser.mContext.getResources().getString(R.string.cw_thumbbrowser_nav_root_nand_sdcard);
        }
        else
        {
            text = this.browser.mContext.getResources().getString(R.string.cw_thumbbrowser_nav_root_nand);
        }

        // The view must exist inside statusView; otherwise findViewById returns null and setText
        // throws.
        ((TextView) browser.statusView.findViewById(R.id.cw_nav_spacecount_view)).setText(text);
    }

}
