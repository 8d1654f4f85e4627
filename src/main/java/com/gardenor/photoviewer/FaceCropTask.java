/*
 * Proposes the first crop rectangles for a CropImage. run takes the view's current matrix, makes
 * an RGB_565 copy of the owner's bitmap no wider than 256 pixels and, if face detection is on,
 * finds up to three faces in it. It then posts a SelectionUpdateRunnable to the owner's handler.
 * addFaceHighlight and makeDefault each add one HighlightView in full-bitmap coordinates, using
 * mScale, which run turns from the detection scale into its inverse.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;

class FaceCropTask implements Runnable {
   final CropImage owner;
   /**
    * For example, a 1024-wide bitmap gives 0.25 for detection and then 4 after run inverts it.
    */
   float mScale;
   FaceDetector.Face[] faces;
   int faceCount;
   Matrix imageMatrix;

   FaceCropTask(CropImage owner) {
      this.owner = owner;
      this.mScale = 1.0F;
      // The array's length caps detection at three faces.
      this.faces = new FaceDetector.Face[] { null, null, null };
   }

   private Bitmap scaleForDetection() {
      if (this.owner.mBitmap == null) {
         return null;
      }

      if (this.owner.mBitmap.getWidth() > 256) {
         this.mScale = (256.0F / this.owner.mBitmap.getWidth());
      }

      Matrix scale = new Matrix();
      scale.setScale(mScale, mScale);

      Bitmap scaledBitmap = Bitmap.createBitmap(owner.mBitmap, 0, 0,
            owner.mBitmap.getWidth(), owner.mBitmap.getHeight(), scale, true);
      // FaceDetector reads only RGB_565 bitmaps; the decode gives ARGB_8888.
      return scaledBitmap.copy(Bitmap.Config.RGB_565, false);
   }

   final void addFaceHighlight(FaceDetector.Face face) {
      PointF eyesMP = new PointF();
      // The box reaches twice the eye distance on each side of the eyes' midpoint. For example,
      // eyes 20 apart at mScale 4 give size 160, a 320-wide square.
      int size = (int) (face.eyesDistance() * this.mScale) * 2;
      face.getMidPoint(eyesMP);
      eyesMP.x *= this.mScale;
      eyesMP.y *= this.mScale;

      int x = (int) eyesMP.x;
      int y = (int) eyesMP.y;
      HighlightView hv = new HighlightView(this.owner.cropImageView);
      int width = this.owner.mBitmap.getWidth();
      int height = this.owner.mBitmap.getHeight();
      Rect imageRect = new Rect(0, 0, width, height);
      RectF faceRect = new RectF(x, y, x, y);
      faceRect.inset(-size, -size);
      // Each overshoot shrinks the box equally on all sides, so it stays centred on the face. For
      // example, left=-30 insets by 30, moving left to 0 and right in by 30.
      if (faceRect.left < 0.0F)
         faceRect.inset(-faceRect.left, -faceRect.left);
      if (faceRect.top < 0.0F)
         faceRect.inset(-faceRect.top, -faceRect.top);
      if (faceRect.right > imageRect.right)
         faceRect.inset(faceRect.right - imageRect.right,
               faceRect.right - imageRect.right);
      if (faceRect.bottom > imageRect.bottom)
         faceRect.inset(faceRect.bottom - imageRect.bottom,
               faceRect.bottom - imageRect.bottom);
      hv.setup(this.imageMatrix, imageRect, faceRect, this.owner.circleCrop,
            (this.owner.aspectX != 0) && (this.owner.aspectY != 0));
      this.owner.cropImageView.addHighlight(hv);
   }

   final void makeDefault() {
      HighlightView hv = new HighlightView(this.owner.cropImageView);
      int width = this.owner.mBitmap.getWidth();
      int height = this.owner.mBitmap.getHeight();
      Rect imageRect = new Rect(0, 0, width, height);
      // Starts as a square of 4/5 of the shorter side, then shortens one side to the ratio. For
      // example, 1000x800 at 16:9 gives 640x360 placed at (180, 220).
      int cropWidth = Math.min(width, height) * 4 / 5;
      int cropHeight = cropWidth;
      if ((this.owner.aspectX != 0) && (this.owner.aspectY != 0)) {
         if (this.owner.aspectX > this.owner.aspectY) {
            cropHeight = cropWidth * this.owner.aspectY / this.owner.aspectX;
         } else
            cropWidth = cropHeight * this.owner.aspectX / this.owner.aspectY;
      }
      int x = (width - cropWidth) / 2;
      int y = (height - cropHeight) / 2;
      RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
      hv.setup(this.imageMatrix, imageRect, cropRect, this.owner.circleCrop,
            (this.owner.aspectX != 0) && (this.owner.aspectY != 0));
      this.owner.cropImageView.addHighlight(hv);
   }

   @Override
   public void run() {
      this.imageMatrix = owner.cropImageView.getCurrentMatrix();
      Bitmap faceBitmap = scaleForDetection();

      // From here mScale maps detection coordinates back to the full bitmap.
      this.mScale = (1.0F / this.mScale);

      if ((faceBitmap != null) && (owner.faceDetection)) {
         FaceDetector detector = new FaceDetector(faceBitmap.getWidth(),
               faceBitmap.getHeight(), this.faces.length);
         this.faceCount = detector.findFaces(faceBitmap, this.faces);
      }

      // faceBitmap is the RGB_565 copy, so it is recycled here, and only the faces array is kept.
      if ((faceBitmap != null) && (faceBitmap != this.owner.mBitmap)) {
         faceBitmap.recycle();
      }

      this.owner.mHandler.post(new SelectionUpdateRunnable(this));
   }

}
