/*
 * Dialog button listener for the fullscreen viewer: whichever button is pressed, and whatever
 * which holds, the dialog is cancelled.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class FullscreenCancelClickListener implements DialogInterface.OnClickListener {
  private final CWFullscreen fullscreen;
  
  FullscreenCancelClickListener(CWFullscreen fullscreen) {
    this.fullscreen = fullscreen;
  }
  
  /**
   * Cancels rather than dismisses, so the dialog's cancel listener also runs.
   */
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
