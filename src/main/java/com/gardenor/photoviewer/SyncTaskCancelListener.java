/*
 * Dialog cancel listener tied to one SyncFavoritesTask. Cancelling any dialog it is attached to
 * calls that task's onCancelled directly.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class SyncTaskCancelListener implements DialogInterface.OnCancelListener {
    final SyncFavoritesTask task;
    SyncTaskCancelListener(SyncFavoritesTask task1) {
        super();
        task = task1;
    }
    
    /**
     * Forwards any cancellation of the dialog, from the back key or cancel(), to the task.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        task.onCancelled();
    }
}
