/*
 * Cancels the clicked dialog on any button, and holds a reference to a SyncFavoritesTask.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class TaskCancelDialogListener implements DialogInterface.OnClickListener {
    final SyncFavoritesTask task;
    TaskCancelDialogListener(SyncFavoritesTask task1) {
        super();
        task = task1;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        // cancel also runs any cancel listener set on the dialog.
        dialog.cancel();
    }
}
