/*
 * Animates the slideshow's vertical slide-out by re-posting itself every 20 ms. Each pass moves
 * the image up by half the remaining distance. When one pixel or less remains, it snaps the image
 * off and advances currentIndex with wraparound. It then shows the next image and, while the
 * slideshow runs, schedules the next slide after slideshowDelay.
 */
package com.gardenor.photoviewer;

class VerticalSlideRunnable implements Runnable {
    final CWFullscreen fullscreen;

    VerticalSlideRunnable(CWFullscreen activity) {
        fullscreen = activity;
    }

    public void run() {
        CWImageView view = fullscreen.imageView;
        float distance = view.getTranslateYValue();

        // An offset of 0 starts a slide. A stopped slideshow restores horizontal mode and ends; a
        // running one is nudged to -1.
        if (distance == 0) {
            if (!fullscreen.slideshowRunning) {
                fullscreen.stopSlideshow();
                view.setHorizontal(true);
                return;
            }
            --distance;
        }

        // A positive offset ends the animation with no reschedule and no counter update.
        if (distance >= 0) {
            return;
        }

        // Remaining travel is height + 10 + offset. Example: height 200 and offset -1 give 209, so
        // the image moves up 104.5.
        float heightPlus = distance + (view.getHeight() + 10);
        if (heightPlus > 1) { // scroll the view
            view.translate(0, -(heightPlus / 2));
            view.invalidateView();
            fullscreen.mHandler.postDelayed(this, 20);
        }
        else { // you have reached the end of the image. show the next image.
            view.translate(0, -heightPlus);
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
}
