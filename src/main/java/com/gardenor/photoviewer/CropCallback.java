package com.gardenor.photoviewer;

/**
 * Crop lifecycle notifications, each passing the activity doing the crop.
 */
public abstract interface CropCallback {
  public abstract void onCropStarted(ListenerActivity crop);

  public abstract void onCropFinished(ListenerActivity crop);

  public abstract void onCropCancelled(ListenerActivity crop);

  public abstract void onCropFailed(ListenerActivity crop);
}
