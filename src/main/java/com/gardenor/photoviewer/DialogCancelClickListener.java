package com.gardenor.photoviewer;

import android.content.DialogInterface;

class DialogCancelClickListener implements DialogInterface.OnClickListener {
   final AddToFavoritesTask dialog;

   DialogCancelClickListener(AddToFavoritesTask dialog) {
      this.dialog = dialog;
   }

   /**
    * cancel() also fires the dialog's OnCancelListener, so cancelling takes the same path as the
    * back key.
    */
   public void onClick(DialogInterface dialogInterface, int which) {
      dialogInterface.cancel();
   }
}
