package com.gardenor.photoviewer;

/**
 * Every CropCallback method is empty, so crop events are ignored here.
 */
public class NoOpItemListener implements CropCallback {

    @Override
    public void onCropStarted(HostActivity activity) {}

    @Override
    public void onCropFinished(HostActivity activity) {}

    @Override
    public void onCropCancelled(HostActivity activity) {}

    @Override
    public void onCropFailed(HostActivity activity) {}
}
