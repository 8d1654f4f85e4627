/*
 * Zooms in with steps of 1.2 every 25 ms until the scale doubles from its start, or reaches the
 * slot's maximum if doubling would pass it.
 */
package com.gardenor.photoviewer;

class ZoomInRunnable implements Runnable {
   private float maxScale;
   private int slotIndex;
   private float startScale;
   private float targetScale;
   private float zoomStep;
   final CWImageView view;

   ZoomInRunnable(CWImageView view) {
      this.view = view;
      this.slotIndex = view.mCurrentIndex;
      this.zoomStep = 1.2F;
      this.maxScale = view.getMaxScale(this.slotIndex);
      this.startScale = view.getScale();
      float target = this.startScale;
      if(target * 2.0F > this.maxScale) {
         target = this.maxScale;
      } else {
         target *= 2.0F;
      }

      this.targetScale = target;
   }

   public void run() {
      float scale = this.view.getScale();
      if(scale < this.targetScale) {
         // The last step is shrunk to land on the target: from 1.0 toward 2.0 the scale goes 1.2,
         // 1.44, 1.728, then a step of about 1.157 reaches 2.0.
         if(this.zoomStep * scale > this.targetScale) {
            this.zoomStep = this.targetScale / scale;
         }
         this.view.zoomIn(this.zoomStep);
         this.view.invalidateView();

         this.view.mHandler.postDelayed(this, 25L);
      }

   }
}
