/*
 * Pairs one decode's allow-or-cancel flag, starting at ALLOW, with its BitmapFactory options.
 */
package com.gardenor.photoviewer;

import android.graphics.BitmapFactory;

class DecodeState
{
  public BitmapManager.State state = BitmapManager.State.ALLOW;
  public BitmapFactory.Options options;

  @Override
  public String toString()
  {
    // Any state other than CANCEL or ALLOW prints as a question mark.
    return "thread state = " + (state == BitmapManager.State.CANCEL ? "Cancel" : 
    	 state == BitmapManager.State.ALLOW ? "Allow" : "?") + 
    	 ", options = " + options;
  }
}
