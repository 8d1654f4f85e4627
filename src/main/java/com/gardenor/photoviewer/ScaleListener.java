/*
 * Pinch-zoom handler for the fullscreen image view. It limits how far each scale step moves, sets
 * scaleInProgress for the length of an accepted gesture, and snaps the scale back into the 1 to 4
 * range when the pinch ends.
 */
package com.gardenor.photoviewer;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final CWFullscreen mFullscreen;
    ScaleListener(CWFullscreen fullscreen) {
        mFullscreen = fullscreen;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        final CWImageView img = mFullscreen.imageView;
        float oldScale = img.getScale();
        // Once the scale is already below 1 or above 4, further movement in that direction is
        // frozen.
        if ((oldScale < 1 && factor < 1) || (oldScale > 4 && factor > 1)) {
            factor = 1;
        }

        // Each step is clamped to between 0.8 and 1.2: at scale 2 a factor of 1.5 becomes 1.2,
        // giving 2.4. A step can still pass a limit, e.g. 3.8 to 4.56, which onScaleEnd corrects.
        if (factor < 0.8f) {
            factor = 0.8f;
        } else if (factor > 1.2f) {
            factor = 1.2f;
        }

        img.zoomAtCenter(oldScale * factor);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        float scale = mFullscreen.imageView.getScale();
        // Returning false at exactly 1 while shrinking, or at 4 while growing, declines the
        // gesture, so scaleInProgress stays unchanged.
        if (((scale == 1f) && factor < 1) || ((scale == 4f) && factor > 1)) {
            return false;
        } else {
            // scaleInProgress is true only between an accepted begin and the end of the gesture.
            mFullscreen.scaleInProgress = true;
            return true;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        final CWImageView img = mFullscreen.imageView;
        float scale = img.getScale();
        // Out-of-range scales animate back to the nearest limit around the view center.
        if (scale < 1) {
            img.animateZoom(1f, img.getWidth() / 2f, img.getHeight() / 2f, 100);
        } else if (scale > 4) {
            img.animateZoom(4f, img.getWidth() / 2f, img.getHeight() / 2f, 100);
        }

        mFullscreen.scaleInProgress = false;
    }
}
