/*
 * Animates the slideshow's horizontal slide-out by re-posting itself every 20 ms on the activity's
 * handler. Each pass moves the image left by half the remaining distance. When one pixel or less
 * remains, it snaps the image off and advances currentIndex with wraparound. It then shows the
 * next image and, while the slideshow runs, schedules the next slide after slideshowDelay.
 */
package com.gardenor.photoviewer;

class HorizontalSlideRunnable implements Runnable {
    final CWFullscreen fullscreen;

    HorizontalSlideRunnable(CWFullscreen activity) {
        fullscreen = activity;
    }

    public void run() {
        CWImageView view = fullscreen.imageView;
        float distance = view.getTranslateXValue();
        // An offset of 0 marks the start of a slide. A stopped slideshow restores horizontal mode
        // and ends; a running one is nudged to -1 to begin moving.
        if (distance == 0) {
            if (!fullscreen.slideshowRunning) {
                fullscreen.stopSlideshow();
                view.setHorizontal(true);
                return;
            }
            --distance;
        }

        if (distance < 0) {
            // Remaining travel is width + 10 + offset. Example: width 100 and offset -1 give 109,
            // so the image moves 54.5 and the next offset is -55.5, leaving 54.5.
            float widthPlus = distance + (view.getWidth() + 10);
            if (widthPlus > 1) { // scroll the view
                view.translate(-(widthPlus / 2), 0);
                view.invalidateView();
                fullscreen.mHandler.postDelayed(this, 20);
            }
            else { // you have reached the end of the image. show the next image.
                view.translate(-widthPlus, 0);
                view.invalidateView();
                view.resetMatrix();

                if (fullscreen.items == null) {
                    fullscreen.stopSlideshow();
                    view.setHorizontal(true);
                    return;
                }

                ++fullscreen.currentIndex;
                if (fullscreen.currentIndex >= fullscreen.items.size()) {
                    fullscreen.currentIndex = 0;
                }
                fullscreen.showNextImage();

                if (!fullscreen.slideshowRunning) {
                    fullscreen.stopSlideshow();
                    view.setHorizontal(true);
                }
                else {
                    fullscreen.mHandler.postDelayed(this, fullscreen.slideshowDelay);
                }

                fullscreen.updateCounter();
            }
        }

        // Runs on every pass, including each 20 ms step; a positive offset moves nothing and
        // reaches only this line.
        fullscreen.updateCounter();
    }
}
