/*
 * Gesture callbacks that drive CWFullscreen. Every callback returns false while the static
 * noImages flag is set, and all but single tap stop a running slideshow; fling and scroll are also
 * ignored during a transition. When zoomed in, flings pan by posting a FlingRunnable and scrolls
 * move freely; at normal scale, horizontal flings change image and scrolls only slide sideways.
 * Scroll sets swipeArmed and each consumed fling clears it, while double tap toggles zoom and
 * single tap toggles the controls.
 */
package com.gardenor.photoviewer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class FullscreenGestureListener extends GestureDetector.SimpleOnGestureListener {
  final CWFullscreen fullscreen;
  
  FullscreenGestureListener(CWFullscreen fullscreen) {
    this.fullscreen = fullscreen;
  }
  
  public boolean onDoubleTap(MotionEvent e) {
    if (CWFullscreen.noImages)
      return false; 
    if (this.fullscreen.slideshowRunning)
      this.fullscreen.stopSlideshow(); 
    CWImageView imageView = this.fullscreen.imageView;
    // The scale is truncated, so 1.0 up to 2.99 counts as 1 or 2. Below the cap that zooms in;
    // otherwise the view zooms back out to 1.
    int i = (int)imageView.getScale();
    if ((i == 1 || i == 2) && !imageView.isAtMaxScale()) {
      this.fullscreen.zoomInCurrentImage();
    } else {
      this.fullscreen.resetZoomCurrentImage();
    } 
    return true;
  }
  
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (CWFullscreen.noImages)
      return false; 
    if (this.fullscreen.slideshowRunning)
      this.fullscreen.stopSlideshow(); 
    if (this.fullscreen.transitioning)
      return false; 
    CWImageView imageView = this.fullscreen.imageView;
    // Scale above 1 means zoomed in; a fling counts only above 500 px/s on either axis.
    if (imageView.getScale() > 1.0F) {
      if (velocityX < -500.0F || velocityX > 500.0F || 
        velocityY < -500.0F || velocityY > 500.0F) {
        // Deltas are start minus end, so dragging from x 300 to x 100 gives dx 200.
        final float dx = e1.getX() - e2.getX();
        final float dy = e1.getY() - e2.getY();
        this.fullscreen.mHandler.post(new FlingRunnable(this, dx, dy));
        this.fullscreen.swipeArmed = false;
        return true;
      } 
    } else {
      // Negative velocityX is a leftward fling and shows the next image; a positive one shows the
      // previous image.
      if (velocityX < -500.0F) {
        this.fullscreen.swipeArmed = false;
        this.fullscreen.showNextImageAnimated(true);
        return true;
      } 
      if (velocityX > 500.0F) {
        this.fullscreen.swipeArmed = false;
        this.fullscreen.showPreviousImageAnimated(true);
        return true;
      } 
    } 
    // A slow fling is not consumed and leaves swipeArmed as the last scroll set it.
    return false;
  }
  
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (CWFullscreen.noImages)
      return false; 
    if (this.fullscreen.slideshowRunning)
      this.fullscreen.stopSlideshow(); 
    if (this.fullscreen.transitioning)
      return false; 
    CWImageView imageView = this.fullscreen.imageView;
    if (imageView.getScale() > 1.0F) {
      imageView.translate(-distanceX, -distanceY);
    } else {
      // At normal scale the vertical scroll distance is dropped.
      imageView.translate(-distanceX, 0.0F);
    } 
    imageView.invalidateView();
    this.fullscreen.swipeArmed = true;
    return true;
  }
  
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (CWFullscreen.noImages)
      return false; 
    if (this.fullscreen.controlsLayout.getVisibility() == View.INVISIBLE) {
      this.fullscreen.showControls();
    } else {
      this.fullscreen.hideControls();
    } 
    return true;
  }
}
