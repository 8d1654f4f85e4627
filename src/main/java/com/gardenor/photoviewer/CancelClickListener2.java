package com.gardenor.photoviewer;

import android.content.DialogInterface;

/**
 * Uses cancel rather than dismiss, so the dialog's OnCancelListener runs.
 */
final class CancelClickListener2 implements DialogInterface.OnClickListener {
    CancelClickListener2() {
        super();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        dialog.cancel();
    }
}
