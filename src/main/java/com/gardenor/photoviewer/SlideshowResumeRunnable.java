/*
 * Task that turns the fullscreen slideshow back on. It clears the resumeSlideshow flag, then calls
 * toggleSlideshow on the same CWFullscreen.
 */
package com.gardenor.photoviewer;

class SlideshowResumeRunnable implements Runnable {
  private final CWFullscreen fullscreen;
  
  SlideshowResumeRunnable(CWFullscreen fullscreen) {
    this.fullscreen = fullscreen;
  }
  
  public void run() {
    // Clears resumeSlideshow first, so the toggle below sees it as false.
    this.fullscreen.resumeSlideshow = false;
    this.fullscreen.toggleSlideshow();
  }
}
