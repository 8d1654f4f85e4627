/*
 * Dialog button listener that cancels the clicked dialog, whichever button was pressed, so any
 * cancel listener set on that dialog then runs.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class DialogCancelClickListener implements DialogInterface.OnClickListener {
   final AddToFavoritesTask task;

   DialogCancelClickListener(AddToFavoritesTask task) {
      this.task = task;
   }

   public void onClick(DialogInterface dialogInterface, int which) {
      dialogInterface.cancel();
   }
}
