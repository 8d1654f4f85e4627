/*
 * When the dialog is cancelled, calls onCancelled on the AddToFavoritesTask given at construction.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class TaskCancelListener implements DialogInterface.OnCancelListener {
   final AddToFavoritesTask task;

   TaskCancelListener(AddToFavoritesTask task) {
      this.task = task;
   }

   public void onCancel(DialogInterface dialog) {
      this.task.onCancelled();
   }
}
