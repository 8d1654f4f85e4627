/*
 * Extends CWImageView to show one image for cropping and to draw and drive the crop highlights
 * over it. Every pan, zoom, reset and layout keeps each highlight's mMatrix in step with the
 * view's current matrix, so the rectangles follow the image. Touches go two ways. While the owning
 * CropImage has waitForPick set, a touch focuses one highlight, and on release the others are
 * hidden and the view zooms to it. Otherwise a press on a highlight starts a move or resize that
 * later moves feed, and constrainToBounds keeps the highlight inside the view. All touches are
 * ignored once a crop is in progress.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

class CropImageView extends CWImageView {
   /**
    * The last touch position; each move passes only the change since the previous event.
    */
   float touchX;
   float touchY;
   /**
    * The getHit code from the press: 1 means a miss, 32 starts a move, and any other value starts
    * a resize and is passed on to handleMotion.
    */
   int hitEdge;
   ArrayList highlights;
   HighlightView activeView;

   public CropImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.highlights = new ArrayList();
      this.activeView = null;
   }

   /**
    * Clears focus from every highlight, then focuses the first one whose getHit is not 1 at the
    * touch point.
    */
   private void selectHighlightAt(MotionEvent event) {
      // Reset the focus of all highlights
      for (int i = 0; i < this.highlights.size(); i++) {
         HighlightView view = (HighlightView) this.highlights.get(i);
         view.setFocus(false);
         view.invalidate();
      }

      // Find the highlight under the event point and select it
      int i = 0;
      HighlightView view = null;
      while (i < this.highlights.size()) {
         view = (HighlightView) this.highlights.get(i);
         if (view.getHit(event.getX(), event.getY()) == 1) {
            i++;
            continue;
         }

         if (view.hasFocus() == false) {
            view.setFocus(true);
            view.invalidate();
            break;
         }
         break;
      }

      invalidate();
   }

   // Make sure that the selected highlight is strictly inside the
   // container area.
   private void constrainToBounds(HighlightView highlight) {
      // Horizontally, a left overshoot takes precedence over a right one; vertically, a top
      // overshoot replaces a bottom one. For example, rect.left=-20 with mLeft=0 gives deltaX=20,
      // which pans the image 20 pixels right.
      Rect rect = highlight.drawRect;
      int deltaX = Math.max(0, this.mLeft - rect.left);
      int deltaXRight = Math.min(0, this.mRight - rect.right);
      int deltaYTop = Math.max(0, this.mTop - rect.top);
      int deltaY = Math.min(0, this.mBottom - rect.bottom);
      if (deltaX == 0)
         deltaX = deltaXRight;
      if (deltaYTop != 0)
         deltaY = deltaYTop;
      if ((deltaX != 0) || (deltaY != 0)) {
         translateBy(deltaX, deltaY);
      }
   }

   // Re-positions and re-sizes the user selected highlight.
   private void zoomToHighlight(HighlightView highlight) {
      // Zooms until the highlight fills about 60% of the view along its tighter dimension, never
      // below scale 1. For example, a 1000x800 view and a 200x200 highlight at scale 1 give
      // min(3.0, 2.4)=2.4. Changes of 10% or less are skipped, and the zoom centres on the crop's
      // centre mapped to the screen.
      Rect rect = highlight.drawRect;

      float highlightWidth = rect.width();
      float highlightHeight = rect.height();
      float zoomRatio = Math.min(this.getWidth() / highlightWidth * 0.6F,
            this.getHeight() / highlightHeight * 0.6F);
      float newScale = Math.max(1.0F, zoomRatio * this.getScale());
      if (Math.abs(newScale - this.getScale()) / newScale > 0.1D) {
         float[] mapPoint = { highlight.cropRect.centerX(),
               highlight.cropRect.centerY() };
         Matrix matrix = getCurrentMatrix();
         if (matrix == null) {
            return;
         }

         matrix.mapPoints(mapPoint);
         animateZoom(newScale, mapPoint[0], mapPoint[1], 300);
      }

      // The highlight is brought back inside the view even when no zoom was needed.
      constrainToBounds(highlight);
   }

   @Override
   public void animateZoomIn() {
      super.animateZoomIn();
      Iterator i = this.highlights.iterator();
      while (i.hasNext()) {
         HighlightView view = (HighlightView) i.next();
         view.mMatrix.set(this.getCurrentMatrix());
         view.invalidate();
      }
   }

   @Override
   public void animateReset() {
      super.animateReset();
      Iterator i = this.highlights.iterator();
      while (i.hasNext()) {
         HighlightView view = (HighlightView) i.next();
         view.mMatrix.set(this.getCurrentMatrix());
         view.invalidate();
      }
   }

   @Override
   public void translate(float deltaX, float deltaY) {
      super.translate(deltaX, deltaY);
      for (int i = 0; i < this.highlights.size(); i++) {
         HighlightView view = (HighlightView) this.highlights.get(i);
         view.mMatrix.postTranslate(deltaX, deltaY);
         view.invalidate();
      }
   }

   @Override
   public void zoomAt(float scale, float centerX, float centerY) {
      super.zoomAt(scale, centerX, centerY);
      Iterator i = this.highlights.iterator();
      while (i.hasNext()) {
         HighlightView view = (HighlightView) i.next();
         view.mMatrix.set(this.getCurrentMatrix());
         view.invalidate();
      }
   }

   /**
    * The image sits in the middle slot between two empty ones, with its rotation passed through.
    */
   public void setImageBitmap(String path, Bitmap bm,
         int rotationDegrees) {
      super.clearSlots();
      super.appendSlot(null, null, 0);
      super.appendSlot(path, bm, rotationDegrees);
      super.appendSlot(null, null, 0);
   }

   public void addHighlight(HighlightView hv) {
      this.highlights.add(hv);
      invalidate();
   }

   /**
    * Clears only the image slots; the highlights stay until the caller clears them.
    */
   public void clear() {
      super.clearSlots();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Drawn after the image, so the highlights appear on top of it.
      for (int i = 0; i < this.highlights.size(); i++) {
         HighlightView view = (HighlightView) this.highlights.get(i);
         view.draw(canvas);
      }
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right,
         int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // After layout, the highlights take up the new matrix, and a focused highlight is zoomed to
      // again.
      if (getCurrentBitmap() != null) {
         Iterator i = this.highlights.iterator();
         while (i.hasNext()) {
            HighlightView view = (HighlightView) i.next();
            view.mMatrix.set(this.getCurrentMatrix());
            view.invalidate();
            if (view.focused) {
               zoomToHighlight(view);
            }
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Assumes the view's context is a CropImage.
      CropImage cropImage = (CropImage) this.mContext;
      if (cropImage.cropInProgress) {
         return false;
      }

      HighlightView view = null;
      int i;
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         if (cropImage.waitForPick) {
            selectHighlightAt(event);
         } else {
            for (i = 0; i < this.highlights.size(); i++) {
               view = (HighlightView) this.highlights.get(i);
               int edge = view.getHit(event.getX(), event.getY());
               // Only the first highlight under the finger becomes active.
               if (edge != 1) {
                  this.hitEdge = edge;
                  this.activeView = view;
                  this.touchX = event.getX();
                  this.touchY = event.getY();
                  this.activeView
                        .setMode((this.hitEdge == 32) ? HighlightView.ModifyMode.Move
                              : HighlightView.ModifyMode.Grow);
                  break;
               }
            }
         }

         break;
      case MotionEvent.ACTION_MOVE:
         // Select the one area if waitingForPick.
         if (cropImage.waitForPick) {
            selectHighlightAt(event);
         } else if (this.activeView != null) {
            // The highlight gets the movement since the last event, then is kept inside the view.
            this.activeView.handleMotion(this.hitEdge, event.getX() - this.touchX, event.getY() - this.touchY);
            this.touchX = event.getX();
            this.touchY = event.getY();
            constrainToBounds(this.activeView);
         }

         break;

      case MotionEvent.ACTION_UP:
         if (cropImage.waitForPick) {
            // Scan all highlights. If there is a selected
            // highlight, zoom into it.
            view = null;

            // The focused highlight becomes the owner's crop and the rest are hidden. Returning
            // here skips the clamp below and leaves pick mode.
            for (i = 0; i < this.highlights.size(); i++) {
               view = (HighlightView) this.highlights.get(i);
               if (view.hasFocus()) {
                  cropImage.highlightView = view;
                  for (int j = 0; j < this.highlights.size(); j++) {
                     if (j != i) {
                        ((HighlightView) this.highlights.get(j)).setHidden(true);
                     }
                  }

                  zoomToHighlight(view);
                  cropImage.waitForPick = false;

                  return true;
               }
            }
         } else if (this.activeView != null) {
            zoomToHighlight(this.activeView);
            this.activeView.setMode(HighlightView.ModifyMode.None);
         }

         this.activeView = null;
         break;
      }

      // The position is clamped on every release, but during a drag only when not zoomed.
      switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
         clampPosition();
         break;
      case MotionEvent.ACTION_MOVE:
         if (getScale() == 1.0F) {
            clampPosition();
         }
         break;
      }

      return true;
   }
}
