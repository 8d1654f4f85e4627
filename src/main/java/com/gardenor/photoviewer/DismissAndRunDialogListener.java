/*
 * Dismisses the dialog on any button, then queues the action on the handler's thread instead of
 * running it inside the click callback.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;
import android.os.Handler;

final class DismissAndRunDialogListener implements DialogInterface.OnClickListener {
    final Handler handler;
    final Runnable action;
    
    DismissAndRunDialogListener(Handler hler, Runnable run) {
        super();
        handler = hler;
        action = run;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        dialog.dismiss();
        // With a null handler or action, only the dismissal takes place.
        if (handler != null && action != null) {
            handler.post(action);
        }
    }
}
