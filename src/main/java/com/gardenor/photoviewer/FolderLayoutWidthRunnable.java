/*
 * Runnable that gives the browser's first button a fixed width and wrap-content height by
 * replacing its layout params with LinearLayout ones.
 */
package com.gardenor.photoviewer;

import android.widget.LinearLayout;

class FolderLayoutWidthRunnable implements Runnable {
  private final CWFolderBrowser browser;
  
  private final int width;
  
  FolderLayoutWidthRunnable(CWFolderBrowser bowser, int width) {
    this.browser = bowser;
    this.width = width;
  }
  
  public void run() {
    this.browser.buttons[0].setLayoutParams(new LinearLayout.LayoutParams(this.width, LinearLayout.LayoutParams.WRAP_CONTENT));
  }
}
