/*
 * Click listener that cancels the dialog it is attached to, whichever button was pressed.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

final class CancelDialogListener implements
        android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        dialog.cancel();
    }
}
