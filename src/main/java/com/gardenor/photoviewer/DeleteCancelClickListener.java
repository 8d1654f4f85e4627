/*
 * Stateless click listener for a delete dialog. The button index is ignored, so any button this
 * listener is attached to cancels the dialog.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

/**
 * Uses cancel rather than dismiss, so the dialog's OnCancelListener runs.
 */
final class DeleteCancelClickListener implements DialogInterface.OnClickListener {
    DeleteCancelClickListener() {
        super();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        dialog.cancel();
    }
}
