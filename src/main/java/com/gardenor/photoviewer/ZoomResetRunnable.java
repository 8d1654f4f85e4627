/*
 * Animates a CWImageView back down to scale ratio, which is 1.0. Each run zooms out by zoomStep,
 * starting at 1.4, redraws, and reposts itself on the view's mHandler 25 ms later; it stops once
 * the scale is no longer above ratio. zoomStep is shrunk for the final step and is never set back
 * in the shown code.
 */
package com.gardenor.photoviewer;

class ZoomResetRunnable implements Runnable {
   private float ratio;
   private float zoomStep;
   final CWImageView view;

   ZoomResetRunnable(CWImageView view) {
      this.view = view;
      this.ratio = 1.0F;
      this.zoomStep = 1.4F;
   }

   /**
    * Steps run every 25 ms while scale is above ratio, each using zoomStep.
    */
   public void run() {
      float scale = this.view.getScale();
      if(scale > this.ratio) {
         this.view.zoomOut(this.zoomStep);
         this.view.invalidateView();
         // The last step is cut so it lands on ratio. For example, at scale 1.2, 1.2 / 1.4 ≈ 0.86
         // < 1, so the step becomes 1.2.
         if(1.0F / this.zoomStep * scale < this.ratio) {
            this.zoomStep = scale / this.ratio;
         }

         this.view.mHandler.postDelayed(this, 25L);
      }

   }
}
