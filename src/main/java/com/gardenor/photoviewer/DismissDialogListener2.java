package com.gardenor.photoviewer;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {
  private final CWFullscreen fullscreen;
  
  DismissDialogListener2(CWFullscreen fullscreen) {
    this.fullscreen = fullscreen;
  }
  
  /**
   * Cancels rather than dismisses, so the dialog's cancel listener also runs.
   */
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
