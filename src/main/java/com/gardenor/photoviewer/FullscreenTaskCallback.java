/*
 * Task callback for the fullscreen viewer that locks screen orientation when a task starts, then
 * on finish optionally redraws the image, resumes the current GIF and unlocks orientation.
 */
package com.gardenor.photoviewer;

class FullscreenTaskCallback implements TaskCallback {
    final CWFullscreen mFullscreen;
    private boolean mAnimate;

    public FullscreenTaskCallback(CWFullscreen fullscreen, boolean animate) {
        mFullscreen = fullscreen;
        mAnimate = animate;
    }

    public void onStart() {
        ImageUtils.lockScreenOrientation(mFullscreen.mContext, mFullscreen.mActivity);
    }

    public void onFinish() {
        if(mAnimate)
            mFullscreen.imageView.invalidateView();

        mFullscreen.playCurrentGif();
        ImageUtils.unlockScreenOrientation(mFullscreen.mContext, mFullscreen.mActivity);
    }
}
