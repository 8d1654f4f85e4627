/*
 * Animates a quarter turn of the current image slot, rebuilding its matrix every 25 ms from the
 * view's start matrix with an eased rotation and scale. Each frame scales about the view center,
 * moving from the fit for the starting rotation toward the fit for the target rotation. It then
 * rotates about the center by the angle turned so far. After the last frame the slot's stored
 * rotation moves by 90 degrees and is wrapped by 360, mAnimating is cleared, and the callback, if
 * any, gets onStop.
 */
package com.gardenor.photoviewer;

import android.graphics.Matrix;

class RotateAnimation implements Runnable {
   private float currentRotation;
   private float currentScale;
   private float duration;
   final ActionCallback callback;
   private float elapsed;
   private int height;
   private float scale;
   private float scaledHeight;
   private float scaledWidth;
   private int startRotation;
   private int targetRotation;
   private float targetScale;
   private int viewHeight;
   private int viewWidth;
   private int width;
   final CWImageView view;

   /**
    * Fit scales are computed once here, for the start and target rotation. The turn is always 90
    * degrees, and its sign is set by mClockwise.
    */
   RotateAnimation(CWImageView view, ActionCallback callback) {
      this.view = view;
      this.callback = callback;
      this.viewWidth = view.mViewWidth;
      this.viewHeight = view.mViewHeight;
      this.startRotation = view.mCurrentSlot.rotation;
      this.width = view.mCurrentSlot.getWidth();
      this.height = view.mCurrentSlot.getHeight();
      // On the first frame the scale factor is 1, so the animation starts exactly from
      // mStartMatrix.
      this.scale = view.computeFitScale(this.width, this.height, this.startRotation, this.viewWidth, this.viewHeight);
      this.scaledWidth = this.width * this.scale;
      this.scaledHeight = this.height * this.scale;
      if(view.mClockwise) {
         this.targetRotation = this.startRotation + 90;
      } else {
         this.targetRotation = this.startRotation - 90;
      }

      this.targetScale = view.computeFitScale(this.width, this.height, this.targetRotation, this.viewWidth, this.viewHeight);
      this.elapsed = 0.0F;
      this.duration = 200.0F;
      this.currentRotation = this.startRotation;
      this.currentScale = this.scale;
   }

   public void run() {
      ImageViewState slot = this.view.mCurrentSlot;
      float progress = this.elapsed / this.duration;
      // cosine easing from 1 down to 0
      float weight = (float)(Math.cos(progress * Math.PI) + 1.0D) / 2.0F;
      float fromRotation = this.startRotation;
      float toRotation = this.targetRotation;
      float rest = 1.0F - weight;
      // Subtracting startRotation gives the angle turned so far rather than an absolute angle:
      // with start 90, target 180 and weight 0.5 it is 135 - 90 = 45 degrees.
      this.currentRotation = fromRotation * weight + rest * toRotation - this.startRotation;
      // Scale is relative to the starting fit and runs from 1 to targetScale / scale: with fits
      // 0.5 and 0.8, halfway gives 0.5 + 0.5 × 1.6 = 1.3.
      this.currentScale = weight + rest * this.targetScale / this.scale;
      slot.mMatrix.reset();
      // Rebuilding from mStartMatrix each frame means steps are not compounded on the previous
      // frame's matrix.
      slot.mMatrix.set(this.view.mStartMatrix);
      Matrix matrix = slot.mMatrix;
      float stepScale = this.currentScale;
      float pivotWidth = this.viewWidth;
      float pivotHeight = this.viewHeight;
      matrix.postScale(stepScale, stepScale, pivotWidth / 2.0F, pivotHeight / 2.0F);
      slot.mMatrix.postRotate(this.currentRotation, this.viewWidth / 2.0F, this.viewHeight / 2.0F);
      // With 200 ms and 25 ms steps, frames run at elapsed 0, 25, ..., 200, nine in all; the last
      // has progress 1, then elapsed becomes 225 and the turn ends.
      this.elapsed += 25.0F;
      this.view.invalidateView();
      if(this.elapsed > this.duration) {
         if(this.view.mClockwise) {
            this.view.mCurrentSlot.rotation += 90;
         } else {
            this.view.mCurrentSlot.rotation -= 90;
         }

         // Java's % keeps the sign, so a counter-clockwise turn from 0 stores -90, not 270.
         this.view.mCurrentSlot.rotation %= 360;
         this.view.mAnimating = false;
         if(this.callback != null) {
            this.callback.onStop();
         }
      } else {
         // The next frame comes from reposting this same runnable on the view's handler.
         this.view.mHandler.postDelayed(this, 25L);
      }

   }
}
