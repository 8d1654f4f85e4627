package com.gardenor.photoviewer;

class FullscreenVisibilityRunnable implements Runnable {
    final CWFullscreen fullscreen;
    final boolean show;

    FullscreenVisibilityRunnable(CWFullscreen activity, boolean visible) {
        fullscreen = activity;
        show = visible;
    }

    public void run() {
        // Shows or hides the media scanner loading dialog as fixed at construction.
        fullscreen.showLoadingDialog(show);
    }
}
