/*
 * Declares the two hooks, onStart and onStop, that implementers must supply.
 */
package com.gardenor.photoviewer;

public abstract interface ActionCallback
{
  public abstract void onStart();

  public abstract void onStop();
}
