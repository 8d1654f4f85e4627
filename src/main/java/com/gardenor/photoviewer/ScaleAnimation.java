/*
 * Zooms the view linearly about a fixed pivot: each run sets the scale to startScale plus
 * scaleDelta per elapsed millisecond, capped at duration, and reposts itself until duration has
 * passed.
 */
package com.gardenor.photoviewer;

class ScaleAnimation implements Runnable {
   final float duration;
   final float pivotX;
   final float pivotY;
   final float scaleDelta;
   final long startTime;
   final float startScale;
   final CWImageView view;

   ScaleAnimation(CWImageView view, float duration, long startTime, float startScale, float scaleDelta, float pivotX, float pivotY) {
      this.view = view;
      this.duration = duration;
      this.startTime = startTime;
      this.startScale = startScale;
      this.scaleDelta = scaleDelta;
      this.pivotX = pivotX;
      this.pivotY = pivotY;
   }

   public void run() {
      float elapsed = Math.min(this.duration, System.currentTimeMillis() - this.startTime);
      // scaleDelta is per millisecond, so a delta of 0.001 over 500 ms adds 0.5 to startScale.
      float scale = this.startScale + this.scaleDelta * elapsed;
      this.view.zoomAt(scale, this.pivotX, this.pivotY);
      if(elapsed < this.duration) {
         this.view.mHandler.post(this);
      }

   }
}
