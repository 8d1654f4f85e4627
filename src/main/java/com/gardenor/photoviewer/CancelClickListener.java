/*
 * Dialog button listener that cancels its dialog, which in turn fires that dialog's cancel
 * listener.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final CWBrowser mBrowser;
    CancelClickListener(CWBrowser browser) {
        mBrowser = browser;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
