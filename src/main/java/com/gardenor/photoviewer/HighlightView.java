/*
 * Keeps one crop rectangle in bitmap pixels and turns touch input into moves and resizes of it,
 * bounded by the image. setup must run first. getHit maps a touch to an edge code, and
 * handleMotion takes that code with each step's view-pixel deltas, then moves or grows cropRect.
 * Every change slides cropRect back inside imageRect, recomputes drawRect and asks the owner to
 * redraw. draw renders drawRect according to focus and mode.
 */
package com.gardenor.photoviewer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * One crop box of CropImageView. It is not a View: the owner draws it and forwards touches to it.
 * cropRect is in bitmap pixels, and mMatrix maps it to view pixels, giving drawRect.
 */
class HighlightView {
   /**
    * Only Grow changes drawing, since draw adds the edge handles in that mode.
    */
   enum ModifyMode {
      None, Move, Grow
   }

   // getHit codes. A corner sets two edge bits, for example 2|8 for the top left.
   private static final int GROW_NONE = 1;
   private static final int GROW_LEFT_EDGE = 2;
   private static final int GROW_RIGHT_EDGE = 4;
   private static final int GROW_TOP_EDGE = 8;
   private static final int GROW_BOTTOM_EDGE = 16;
   private static final int MOVE = 32;

   // View pixels around an edge that still grab it.
   private static final float HIT_SLOP = 20.0F;
   // Smallest box side in bitmap pixels, unless the image itself is smaller.
   private static final float MIN_SIZE = 25.0F;
   private static final float HANDLE_RADIUS = 8.0F;

   private final View owner;
   /**
    * Maps bitmap pixels to view pixels. Changing it leaves drawRect stale until invalidate runs.
    */
   Matrix mMatrix;
   /**
    * cropRect in view pixels, rounded. Only setup and invalidate recompute it.
    */
   Rect drawRect;
   /**
    * In bitmap pixels, and kept inside imageRect by every move and grow.
    */
   RectF cropRect;
   /**
    * Chooses dimmed, coloured drawing over a plain outline. setFocus does not redraw, so the owner
    * must invalidate.
    */
   boolean focused;

   /**
    * The allowed area in bitmap pixels, which cropRect never leaves.
    */
   private RectF imageRect;
   private boolean circle;
   private boolean maintainAspectRatio;
   /**
    * Width over height at setup, for example 2.0 for a 200x100 box. Growing uses it to derive
    * height from width.
    */
   private float initialAspectRatio;
   private boolean hidden;
   private ModifyMode mode;

   private final Paint dimPaint;
   private final Paint focusPaint;
   private final Paint outlinePaint;
   private final Paint handlePaint;

   public HighlightView(View owner) {
      this.owner = owner;
      this.mMatrix = new Matrix();
      this.drawRect = new Rect();
      this.cropRect = new RectF();
      this.imageRect = new RectF();
      this.mode = ModifyMode.None;

      this.dimPaint = new Paint();
      // About half-transparent grey (alpha 125 of 255), painted over everything outside a focused
      // box.
      this.dimPaint.setARGB(125, 50, 50, 50);

      this.focusPaint = new Paint();
      this.focusPaint.setARGB(255, 255, 138, 0);
      this.focusPaint.setStrokeWidth(3.0F);
      this.focusPaint.setStyle(Paint.Style.STROKE);
      this.focusPaint.setAntiAlias(true);

      this.outlinePaint = new Paint();
      this.outlinePaint.setARGB(255, 255, 255, 255);
      this.outlinePaint.setStrokeWidth(2.0F);
      this.outlinePaint.setStyle(Paint.Style.STROKE);
      this.outlinePaint.setAntiAlias(true);

      this.handlePaint = new Paint();
      this.handlePaint.setARGB(255, 255, 138, 0);
      this.handlePaint.setStyle(Paint.Style.FILL);
      this.handlePaint.setAntiAlias(true);
   }

   /**
    * The matrix is copied, so later changes to the caller's matrix do not move the box; a null
    * matrix gives identity. A circle always keeps its aspect ratio, so it stays round. The ratio
    * kept is that of the initial cropRect.
    */
   public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle,
         boolean maintainAspectRatio) {
      this.mMatrix.set(m);
      // New RectF objects, so later changes to the caller's rects do not affect the box.
      this.imageRect = new RectF(imageRect);
      this.cropRect = new RectF(cropRect);
      this.circle = circle;
      this.maintainAspectRatio = circle || maintainAspectRatio;
      this.initialAspectRatio = this.cropRect.width() / this.cropRect.height();
      this.drawRect = computeLayout();
      this.mode = ModifyMode.None;
   }

   // Maps cropRect through mMatrix to view pixels.
   private Rect computeLayout() {
      // Works on a copy, so mapRect leaves cropRect in bitmap pixels. Each side rounds to the
      // nearest pixel.
      RectF r = new RectF(this.cropRect);
      this.mMatrix.mapRect(r);
      return new Rect(Math.round(r.left), Math.round(r.top),
            Math.round(r.right), Math.round(r.bottom));
   }

   public void invalidate() {
      this.drawRect = computeLayout();
      this.owner.invalidate();
   }

   public void setMode(ModifyMode mode) {
      // Redraws only when the mode actually changes.
      if (mode != this.mode) {
         this.mode = mode;
         this.owner.invalidate();
      }
   }

   public void setFocus(boolean f) {
      this.focused = f;
   }

   public boolean hasFocus() {
      return this.focused;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   /**
    * A new Rect each call, in bitmap pixels, so the caller may change it.
    */
   public Rect getCropRect() {
      // The casts truncate, so a left of 10.7 becomes 10.
      return new Rect((int) this.cropRect.left, (int) this.cropRect.top,
            (int) this.cropRect.right, (int) this.cropRect.bottom);
   }

   /**
    * A focused box dims everything outside it and gets a coloured outline; an unfocused one only
    * gets a plain outline. Resize handles sit at the edge midpoints while growing. A hidden box
    * draws nothing.
    */
   public void draw(Canvas canvas) {
      if (this.hidden) {
         return;
      }

      Path path = new Path();
      if (this.circle) {
         // The radius comes from the width alone, so a box that is not square draws a circle as
         // wide as the box.
         path.addCircle(this.drawRect.exactCenterX(), this.drawRect.exactCenterY(),
               this.drawRect.width() / 2.0F, Path.Direction.CW);
      } else {
         path.addRect(new RectF(this.drawRect), Path.Direction.CW);
      }

      if (!this.focused) {
         canvas.drawPath(path, this.outlinePaint);
         return;
      }

      // DIFFERENCE leaves only the outside of the box paintable, so drawPaint dims just that.
      canvas.save();
      canvas.clipPath(path, Region.Op.DIFFERENCE);
      canvas.drawPaint(this.dimPaint);
      // Restoring drops the clip, so the outline and handles can draw over the box itself.
      canvas.restore();

      canvas.drawPath(path, this.focusPaint);

      // Handles sit at the four edge midpoints only, never at the corners.
      if (this.mode == ModifyMode.Grow) {
         float cx = this.drawRect.exactCenterX();
         float cy = this.drawRect.exactCenterY();
         drawHandle(canvas, this.drawRect.left, cy);
         drawHandle(canvas, this.drawRect.right, cy);
         drawHandle(canvas, cx, this.drawRect.top);
         drawHandle(canvas, cx, this.drawRect.bottom);
      }
   }

   private void drawHandle(Canvas canvas, float x, float y) {
      canvas.drawCircle(x, y, HANDLE_RADIUS, this.handlePaint);
      // Each handle is filled, then stroked with the white outline paint to form a ring.
      canvas.drawCircle(x, y, HANDLE_RADIUS, this.outlinePaint);
   }

   /**
    * x and y are view pixels. Returns 1 for a miss (always when hidden), 32 inside the box, or the
    * edge bits 2 (left), 4 (right), 8 (top), 16 (bottom) within HIT_SLOP of an edge. On a circle
    * the edge is the one of the quadrant the point lies in.
    */
   public int getHit(float x, float y) {
      if (this.hidden) {
         return GROW_NONE;
      }

      // Computed fresh from cropRect and mMatrix, so a stale drawRect does not affect hit testing.
      Rect r = computeLayout();
      int retval = 0;

      if (this.circle) {
         float distX = x - r.exactCenterX();
         float distY = y - r.exactCenterY();
         float distance = (float) Math.sqrt(distX * distX + distY * distY);
         float radius = r.width() / 2.0F;
         // A touch within HIT_SLOP of the circle's rim counts as an edge hit.
         if (Math.abs(distance - radius) <= HIT_SLOP) {
            // For example, a touch straight above the centre has |distY| > |distX| and distY < 0,
            // which gives 8 (top).
            if (Math.abs(distY) > Math.abs(distX)) {
               retval = (distY < 0) ? GROW_TOP_EDGE : GROW_BOTTOM_EDGE;
            } else {
               retval = (distX < 0) ? GROW_LEFT_EDGE : GROW_RIGHT_EDGE;
            }
         } else if (distance < radius) {
            retval = MOVE;
         } else {
            retval = GROW_NONE;
         }
         return retval;
      }

      // An edge counts only next to the box, not anywhere along its extended line.
      boolean verticalCheck = (y >= r.top - HIT_SLOP) && (y < r.bottom + HIT_SLOP);
      boolean horizontalCheck = (x >= r.left - HIT_SLOP) && (x < r.right + HIT_SLOP);

      // Example with a box spanning x 100 to 300 and y 100 to 200: a touch at (105, 150) gives 2,
      // one at (95, 95) gives 2|8 = 10, and one at (200, 150) gives 32. On a box narrower than 40
      // px, a central touch can set both left and right.
      if ((Math.abs(r.left - x) < HIT_SLOP) && verticalCheck)
         retval |= GROW_LEFT_EDGE;
      if ((Math.abs(r.right - x) < HIT_SLOP) && verticalCheck)
         retval |= GROW_RIGHT_EDGE;
      if ((Math.abs(r.top - y) < HIT_SLOP) && horizontalCheck)
         retval |= GROW_TOP_EDGE;
      if ((Math.abs(r.bottom - y) < HIT_SLOP) && horizontalCheck)
         retval |= GROW_BOTTOM_EDGE;

      if (retval == 0) {
         retval = r.contains((int) x, (int) y) ? MOVE : GROW_NONE;
      }
      return retval;
   }

   /**
    * dx and dy are view pixels since the last event; they are turned into bitmap pixels here.
    * Edge 32 moves the box, any other code but 1 grows it from the edges named by its bits. The
    * box always stays inside the image.
    */
   public void handleMotion(int edge, float dx, float dy) {
      if (edge == GROW_NONE) {
         return;
      }

      RectF r = new RectF(this.cropRect);
      this.mMatrix.mapRect(r);
      // Converts view pixels to bitmap pixels. For example, a 400 px wide crop shown 200 px wide
      // doubles a dx of 10 into 20.
      float xDelta = dx * (this.cropRect.width() / r.width());
      float yDelta = dy * (this.cropRect.height() / r.height());

      if (edge == MOVE) {
         moveBy(xDelta, yDelta);
         return;
      }

      // Motion along a single edge is ignored: a top-only drag drops xDelta.
      if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
         xDelta = 0.0F;
      }
      if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
         yDelta = 0.0F;
      }
      // Dragging the left or top edge outwards means a negative delta, but a growing box.
      if ((edge & GROW_LEFT_EDGE) != 0) {
         xDelta = -xDelta;
      }
      if ((edge & GROW_TOP_EDGE) != 0) {
         yDelta = -yDelta;
      }
      growBy(edge, xDelta, yDelta);
   }

   private void moveBy(float dx, float dy) {
      // The size stays the same, and slideInside pushes the box back if it went past the image.
      this.cropRect.offset(dx, dy);
      slideInside();
      invalidate();
   }

   /**
    * dw and dh are the wanted changes of width and height. The dragged edge moves and the opposite
    * one stays; a side that changes only to keep the aspect ratio grows about its centre. A 100x50
    * box locked at 2:1, dragged 10 px right, becomes 110x55.
    */
   private void growBy(int edge, float dw, float dh) {
      boolean left = (edge & GROW_LEFT_EDGE) != 0;
      boolean right = (edge & GROW_RIGHT_EDGE) != 0;
      boolean top = (edge & GROW_TOP_EDGE) != 0;
      boolean bottom = (edge & GROW_BOTTOM_EDGE) != 0;

      // The most each side may reach without moving the edge that stays.
      float maxWidth = left ? (this.cropRect.right - this.imageRect.left)
            : right ? (this.imageRect.right - this.cropRect.left) : this.imageRect.width();
      float maxHeight = top ? (this.cropRect.bottom - this.imageRect.top)
            : bottom ? (this.imageRect.bottom - this.cropRect.top) : this.imageRect.height();

      float width;
      float height;
      if (this.maintainAspectRatio) {
         float ratio = this.initialAspectRatio;
         // At a corner the larger change leads.
         if ((dw == 0.0F) || ((dh != 0.0F) && (Math.abs(dh * ratio) > Math.abs(dw)))) {
            dw = dh * ratio;
         }
         // Also caps the width so the derived height fits: a maxHeight of 100 at ratio 2 limits
         // the width to 200.
         maxWidth = Math.min(maxWidth, maxHeight * ratio);
         // Keeps both sides at least MIN_SIZE. Ratio 2 needs 50 wide by 25 tall, and ratio 0.5
         // needs 25 wide by 50 tall. The maxWidth cap lets a small image go below that.
         float minWidth = Math.min(Math.max(MIN_SIZE, MIN_SIZE * ratio), maxWidth);
         width = Math.max(minWidth, Math.min(maxWidth, this.cropRect.width() + dw));
         height = width / ratio;
      } else {
         // Each side is clamped on its own. Taking min(MIN_SIZE, maxWidth) as the lower bound
         // keeps it from ever exceeding the upper bound.
         width = Math.max(Math.min(MIN_SIZE, maxWidth),
               Math.min(maxWidth, this.cropRect.width() + dw));
         height = Math.max(Math.min(MIN_SIZE, maxHeight),
               Math.min(maxHeight, this.cropRect.height() + dh));
      }

      // If both left and right bits are set, as on a very narrow box, the left edge wins.
      if (left) {
         this.cropRect.left = this.cropRect.right - width;
      } else if (right) {
         this.cropRect.right = this.cropRect.left + width;
      } else {
         float cx = this.cropRect.centerX();
         this.cropRect.left = cx - width / 2.0F;
         this.cropRect.right = this.cropRect.left + width;
      }

      if (top) {
         this.cropRect.top = this.cropRect.bottom - height;
      } else if (bottom) {
         this.cropRect.bottom = this.cropRect.top + height;
      } else {
         float cy = this.cropRect.centerY();
         this.cropRect.top = cy - height / 2.0F;
         this.cropRect.bottom = this.cropRect.top + height;
      }

      slideInside();
      invalidate();
   }

   // Shifts cropRect back inside imageRect; it is never larger than imageRect.
   private void slideInside() {
      // First shifts right or down by any overhang at the left or top, then left or up by any at
      // the right or bottom. For example, with an image spanning 0 to 500, a crop spanning 480 to
      // 560 moves by -60 to 420 to 500.
      this.cropRect.offset(Math.max(0.0F, this.imageRect.left - this.cropRect.left),
            Math.max(0.0F, this.imageRect.top - this.cropRect.top));
      this.cropRect.offset(Math.min(0.0F, this.imageRect.right - this.cropRect.right),
            Math.min(0.0F, this.imageRect.bottom - this.cropRect.bottom));
   }
}
