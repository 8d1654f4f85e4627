/*
 * Dismisses the clicked dialog, then posts the stored action to the stored Handler so the action
 * runs after the click callback returns.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;
import android.os.Handler;

final class DismissAndRunClickListener implements DialogInterface.OnClickListener {
    final Handler handler;
    final Runnable action;
    
    DismissAndRunClickListener(Handler hler, Runnable run) {
        super();
        handler = hler;
        action = run;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichbutton) {
        dialog.dismiss();
        // If either the handler or the action is null, only the dismissal happens.
        if (handler != null && action != null) {
            handler.post(action);
        }
    }   
}
