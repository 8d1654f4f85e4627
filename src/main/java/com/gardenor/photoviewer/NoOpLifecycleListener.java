package com.gardenor.photoviewer;

/**
 * Every CropCallback method is empty, so crop events are ignored here.
 */
public class NoOpLifecycleListener implements CropCallback {

    @Override
    public void onCropStarted(ListenerActivity activity) {}

    @Override
    public void onCropFinished(ListenerActivity activity) {}

    @Override
    public void onCropCancelled(ListenerActivity activity) {}

    @Override
    public void onCropFailed(ListenerActivity activity) {}
}
