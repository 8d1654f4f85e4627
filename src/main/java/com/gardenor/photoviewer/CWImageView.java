/*
 * A View that shows up to three images side by side from one static list of slots and lets the
 * user page, pan, zoom and rotate the current one. Each slot keeps a bitmap and a base matrix that
 * fits it to the view. getSlotMatrix adds the shared zoom and pan matrix on top and shifts
 * neighbours along the paging axis, and onDraw draws with the result. appendSlot and prependSlot
 * trim the list back to three when they add a bitmap, so the slot at mCurrentIndex moves to a
 * neighbour. Zoom and rotation animations are posted to mHandler as runnables that get this view.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import java.util.LinkedList;

public class CWImageView extends View {
    /**
     * Scratch result of getSlotMatrix. Each call overwrites it, so a caller must use the returned
     * matrix before the next call.
     */
    private Matrix mDrawMatrix = new Matrix();
    /**
     * User zoom and pan, shared by every slot, so the neighbours move with the current image.
     */
    private Matrix mScaleMatrix = new Matrix();
    /**
     * Scratch array overwritten by getMatrixValue and layoutSlot.
     */
    private float[] mMatrixValues = new float[9];

    /**
     * Placeholder size until onLayout or setOrientation replaces it.
     */
    int mViewWidth = 480;
    int mViewHeight = 800;
    private Paint mPaint = new Paint();
    /**
     * These three fields are set by animateRotate for the posted rotation runnable: direction,
     * target slot, and its base matrix before rotating.
     */
    boolean mClockwise = true;
    ImageViewState mCurrentSlot;
    Matrix mStartMatrix = new Matrix();
    protected int mLeft;
    protected int mRight;
    protected int mTop;
    protected int mBottom;
    /**
     * When set, onDraw draws this instead of a GIF slot's own bitmap.
     */
    private Bitmap mPlaceholder = null;
    /**
     * While true, animateRotate refuses to start and onDraw skips the neighbours.
     */
    boolean mAnimating = false;
    private boolean mHorizontal = true;
    private int mAlpha = 255;
    /**
     * Index into sSlots of the slot being shown. 1 is the middle of three.
     */
    int mCurrentIndex = 1;
    /**
     * Static, so every instance in the process shares it. Entries are ImageViewState or null and
     * must be cast.
     */
    private static LinkedList sSlots = new LinkedList();
    Handler mHandler = new Handler();

    public CWImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CWImageView(Context context) {
        super(context);
        init();
    }

    private float getTranslateX(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MTRANS_X);
    }

    /**
     * Copies all nine values into the shared array and returns one of them.
     */
    private float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    private float getTranslateY(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MTRANS_Y);
    }

    /**
     * Reads only MSCALE_X, which equals the scale while the matrix has no rotation or skew.
     * mScaleMatrix only ever gets scales and translations here.
     */
    private float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * Fits the image inside the screen at no more than 4x, centres it, then rotates it about the
     * screen centre. Example: a 1000x500 image on 480x800 gives scale min(0.48, 1.6, 4) = 0.48,
     * size 480x240, dx 0 and dy 280.
     */
    private void layoutSlot(float imgWidth, float imgHeight, float scrWidth, float scrHeight, int rotation, ImageViewState slot) {
        if (slot.mMatrix == null)
            slot.mMatrix = new Matrix();
        slot.mMatrix.reset();

        float scale = Math.min(scrWidth / imgWidth, 4);
        scale = Math.min(scale, scrHeight / imgHeight);
        scale = Math.min(scale, 4);
        slot.mMatrix.postScale(scale, scale);

        float dx = (scrWidth - imgWidth * scale) / 2;
        float dy = (scrHeight - imgHeight * scale) / 2;
        slot.mMatrix.postTranslate(dx, dy);

        // A negative rotation, such as -1, gives theta <= 0, so no rotation is applied.
        int theta = rotation % 360;
        if (theta > 0) {
            slot.mMatrix.postRotate(theta, scrWidth / 2, scrHeight / 2);
            // A quarter turn swaps width and height, so the rotated box is fitted again. postScale
            // scales about the origin, which breaks the centring, so both translations are then
            // written directly. Continuing the 1000x500 example at 90: scaleTmp = min(2, 1.667),
            // tdx 40, tdy 0, and MTRANS_X becomes 440, the right edge of the box, where the
            // rotated image's origin lands.
            if ((theta == 90 || theta == 270) && scale != 4) {
                float scaleTmp = Math.min(scrWidth / (imgHeight * scale), 4);
                scaleTmp = Math.min(scaleTmp, scrHeight / (imgWidth * scale));
                slot.mMatrix.postScale(scaleTmp, scaleTmp);
                slot.mMatrix.getValues(mMatrixValues);
                float tdx = (scrWidth-imgHeight*scale*scaleTmp) / 2;
                float tdy = (scrHeight-imgWidth*scale*scaleTmp) / 2;
                mMatrixValues[Matrix.MTRANS_X] = tdx;
                mMatrixValues[Matrix.MTRANS_Y] = tdy;
                if(theta == 90) {
                    mMatrixValues[Matrix.MTRANS_X] += scrWidth - (tdx * 2);
                } else if (theta == 270) {
                    mMatrixValues[Matrix.MTRANS_Y] += scrHeight - (tdy * 2);
                }
                slot.mMatrix.setValues(mMatrixValues);
            }
        }

        return;
    }

    /**
     * Takes rotations down to -360 into 0..359 and swaps sides for quarter turns. Example:
     * 500x1000 at -90 becomes 270, fitted as 1000x500 on 480x800, which gives 0.48.
     */
    float computeFitScale(int imgWidth, int imgHeight, int rotation, int scrWidth, int scrHeight) {
        int theta = rotation;
        if (theta < 0)
            theta += 360;
        theta = theta % 360;

        float width;
        float height;
        if (theta == 90 || theta == 270) {
            width = imgHeight;
            height = imgWidth;
        } else {
            width = imgWidth;
            height = imgHeight;
        }
        float scale = Math.min(scrWidth / width, 4);
        scale = Math.min(scale, scrHeight / height);
        return scale;
    }

    /**
     * No scaling. An image larger than the view gets negative offsets and is cropped evenly on
     * both sides.
     */
    private void layoutSlotCentered(float imgWidth, float imgHeight, float scrWidth, float scrHeight, ImageViewState slot) {
        if (slot.mMatrix == null)
            slot.mMatrix = new Matrix();
        slot.mMatrix.reset();

        float dx = (scrWidth - imgWidth) / 2;
        float dy = (scrHeight - imgHeight) / 2;
        slot.mMatrix.postTranslate(dx, dy);
    }

    /**
     * The index is ignored. The cap matches the 4x limit in layoutSlot.
     */
    final float getMaxScale(int index) {
        return 4;
    }

    /**
     * Scales about the view centre with no clamping or redraw.
     */
    void zoomIn(float d) {
        float cx = (float) mViewWidth / 2;
        float cy = (float) mViewHeight / 2;
        mScaleMatrix.postScale(d, d, cx, cy);
    }

    /**
     * Tries the step on a copy first. If the result would drop below 1 (1.5 with d=2 gives 0.75),
     * the matrix is reset to exactly 1, which also drops any pan.
     */
    void zoomOut(float d) {
        float cx = (float) mViewWidth / 2;
        float cy = (float) mViewHeight / 2;
        Matrix m = new Matrix(mScaleMatrix);
        m.postScale(1 / d, 1 / d, cx, cy);
        if (getMatrixScale(m) < 1)
            mScaleMatrix.setScale(1, 1, cx, cy);
        else
            mScaleMatrix.postScale(1 / d, 1 / d, cx, cy);
        clampPosition();
    }

    /**
     * Drops the bitmap reference without calling Bitmap.recycle. Clearing dirty stops onDraw from
     * drawing the slot.
     */
    private void recycleSlot(ImageViewState slot) {
        if (slot == null)
            return;

        if (slot.mBitmap != null) {
            slot.mBitmap = null;
        }
        slot.mMatrix.reset();
        slot.dirty = false;
        slot.filePath = null;
    }

    /**
     * Rebuilds each non-null slot's base matrix from its bitmap and the current view size, using
     * the same small-GIF branch as createSlot.
     */
    public void relayoutSlots() {
        LinkedList slots = sSlots;
        if (slots != null) {
            int i = 0;
            int n = slots.size();
            for (i = 0; i < n; i++) {
                ImageViewState slot = (ImageViewState)slots.get(i);
                if (slot != null) {
                    Bitmap bitmap = slot.mBitmap;
                    if(ImageFileFilter.isGif(slot.filePath) && ImageUtils.isSmallImage(slot.filePath)) {
                        layoutSlotCentered(bitmap.getWidth(), bitmap.getHeight(), mViewWidth, mViewHeight, slot);
                    } else {
                        layoutSlot(bitmap.getWidth(), bitmap.getHeight(), mViewWidth, mViewHeight, slot.rotation, slot);
                    }
                }
            }
        }
    }

    public Bitmap getCurrentBitmap() {
        return getBitmap(mCurrentIndex);
    }

    /**
     * Small GIFs are shown at their natural size, centred, with rotation forced to 0. Every other
     * image is fitted and rotated. dirty = true marks the slot as drawable in onDraw.
     */
    private ImageViewState createSlot(String filePath, Bitmap bitmap, int rotation) {
        ImageViewState slot = new ImageViewState(this);
        slot.mBitmap = bitmap;
        slot.filePath = filePath;
        slot.mMatrix = new Matrix();
        if(ImageFileFilter.isGif(filePath) && ImageUtils.isSmallImage(filePath)) {
            slot.rotation = 0;
            layoutSlotCentered(bitmap.getWidth(), bitmap.getHeight(), mViewWidth, mViewHeight, slot);
        } else {
            slot.rotation = rotation;
            layoutSlot(bitmap.getWidth(), bitmap.getHeight(), mViewWidth, mViewHeight, rotation, slot);
        }
        slot.dirty = true;
        return slot;
    }

    /**
     * Pairs with appendSlot(null): that call grows the list past three and increments
     * mCurrentIndex, and this one drops the last entry and decrements the index. With three or
     * fewer entries, only the index is reset.
     */
    public boolean removeLastSlot() {
        boolean firstSlot = false;
        LinkedList slots = sSlots;
        if (slots != null && slots.size() > 3) {
            if (slots.size() >= 3)
                mCurrentIndex--;
            slots.removeLast();
        } else {
            mCurrentIndex = 1;
            firstSlot = true;
        }
        return firstSlot;
    }

    /**
     * Leaves mCurrentIndex alone. It returns true when the list has three or fewer entries and
     * nothing was removed.
     */
    public boolean removeFirstSlot() {
        boolean lastSlot = false;
        LinkedList slots = sSlots;
        if (slots != null && slots.size() > 3) {
            slots.removeFirst();
        } else {
            lastSlot = true;
        }
        return lastSlot;
    }

    public void clearSlots() {
        LinkedList slots = sSlots;
        if (slots != null) {
            slots.clear();
        }
    }

    public void invalidateView() {
        invalidate();
    }

    /**
     * Empties the static list for every instance, not only this one.
     */
    public void destroy() {
        mCurrentIndex = 1;
        clearSlots();
        mHandler.removeMessages(0);
    }

    /**
     * Neither clamps nor redraws. translateBy adds the redraw.
     */
    public void translate(float dx, float dy) {
        mScaleMatrix.postTranslate(dx, dy);
    }

    /**
     * The argument is the target absolute scale, so it is divided by the current one. Example: at
     * 2, a target of 3 posts a factor of 1.5 about (x, y).
     */
    public void zoomAt(float scale, float x, float y) {
        scale = scale / getScale();
        mScaleMatrix.postScale(scale, scale, x, y);
        clampPosition();
        invalidateView();
    }

    /**
     * Uses the measured view size, not mViewWidth and mViewHeight.
     */
    public void zoomAtCenter(float scale) {
        zoomAt(scale, (float) getWidth() / 2, (float) getHeight() / 2);
    }

    public float getScale() {
        return getMatrixScale(mScaleMatrix);
    }

    public void resetMatrix() {
        mScaleMatrix.reset();
    }

    /**
     * Linear in time. Example: going from 1 to 4 over a duration of 6 ms adds 0.5 per ms.
     */
    public void animateZoom(float targetScale, float focusX, float focusY, float duration) {
        float scalePerMs = (targetScale - getScale()) / duration;
        float originalScale = getScale();
        long startTime = System.currentTimeMillis();
        mHandler.post(new ScaleAnimation(this, duration, startTime, originalScale, scalePerMs, focusX, focusY));
    }

    /**
     * Returns false while another rotation runs or when no slot is found. onStart runs before the
     * runnable is posted.
     */
    public boolean animateRotate(boolean clockwise, ActionCallback cb) {
        if (mAnimating) {
            return false;
        }

        int currentIndex = mCurrentIndex;
        LinkedList slots = sSlots;
        if (slots != null) {
            if (currentIndex < 0 || currentIndex > slots.size() - 1) {
            } else {
                mCurrentSlot = (ImageViewState) slots.get(currentIndex);
                // -1 is the "unknown" value also returned by getSlotRotation, so it is treated as
                // unrotated before animating.
                if (mCurrentSlot != null && mCurrentSlot.rotation == -1) {
                    mCurrentSlot.rotation = 0;
                }
            }
        }
        if (mCurrentSlot == null) {
            return false;
        }

        mClockwise = clockwise;
        mStartMatrix.reset();
        // Keeps the pre-rotation base matrix so the animation can work from a fixed start.
        mStartMatrix.set(mCurrentSlot.mMatrix);

        if (cb != null) {
            cb.onStart();
        }

        mAnimating = true;
        mHandler.post(new RotateAnimation(this, cb));
        return true;
    }

    public void setHorizontal(boolean mode) {
        mHorizontal = mode;
    }

    public boolean isAtMaxScale() {
        int currentIndex = mCurrentIndex;
        float scale = getScale();
        return scale >= getMaxScale(currentIndex);
    }

    public void animateReset() {
        mHandler.post(new ZoomResetRunnable(this));
    }

    /**
     * The int cast truncates, so scales from 1.0 up to just under 3.0 start a zoom-in. For
     * example, 2.9 does, but 3.0 does not.
     */
    public void animateZoomIn() {
        int scale = (int) getScale();
        if (scale == 1 || scale == 2) {
            mHandler.post(new ZoomInRunnable(this));
        }
    }

    /**
     * Maps the current slot's bounds through its full draw matrix. On each axis it centres an
     * image smaller than the view, or else pulls back an edge that has left a gap. Example: with
     * width 400 and left at 10 on a 480 view, dx = 40 - 10 = 30. With width 960 and left at 50, dx
     * = -50. The arrays need at least one element.
     */
    public void computeOffset(float[] outx, float[] outy) {
        int width = 0, height = 0;
        int currentIndex = mCurrentIndex;
        LinkedList slots = sSlots;
        if (slots != null) {
            if (currentIndex < 0 || currentIndex > slots.size() - 1) {
            } else {
                ImageViewState currentSlot = (ImageViewState) slots.get(currentIndex);
                if (currentSlot != null) {
                    width = currentSlot.getWidth();
                    height = currentSlot.getHeight();
                }
            }
        }
        RectF r = new RectF(0, 0, width, height);
        Matrix m = getSlotMatrix(currentIndex);
        if (m != null) {
            m.mapRect(r);
        }
        float w = r.width();
        float h = r.height();

        float dx = 0;
        float dy = 0;
        if (w < mViewWidth)
            dx = (mViewWidth - w) / 2 - r.left;
        else if (r.left > 0)
            dx = -r.left;
        else if (r.right < mViewWidth)
            dx = (mViewWidth - r.right);

        if (h < mViewHeight)
            dy = (mViewHeight - h) / 2 - r.top;
        else if (r.top > 0)
            dy = -r.top;
        else if (r.bottom < mViewHeight)
            dy = (mViewHeight - r.bottom);

        outx[0] = dx;
        outy[0] = dy;
    }

    /**
     * Moves mScaleMatrix by the computed offset but does not redraw.
     */
    public void clampPosition() {
        float dx[] = new float[1];
        float dy[] = new float[1];

        computeOffset(dx, dy);
        translate(dx[0], dy[0]);
    }

    public float getTranslateXValue() {
        return getTranslateX(mScaleMatrix);
    }

    public float getTranslateYValue() {
        return getTranslateY(mScaleMatrix);
    }

    /**
     * Base matrix first, then zoom in view coordinates, then the neighbour shift, so zooming never
     * scales the gap. Example: slot 0 with current 1 on a 480-wide view shifts by -490. It returns
     * null for an index out of range or a null entry.
     */
    private Matrix getSlotMatrix(int slot) {
        mDrawMatrix.reset();

        LinkedList slots = sSlots;
        if (slots == null || slot < 0 || slot >= slots.size())
            return null;

        ImageViewState slotState = (ImageViewState) slots.get(slot);
        if (slotState == null)
            return null;
        mDrawMatrix.set(slotState.mMatrix);
        mDrawMatrix.postConcat(mScaleMatrix);
        int currentIndex = mCurrentIndex;
        // neighbouring slots sit one view size plus a 10px gap away from the current one
        if (mHorizontal) {
            float tx = (slot - currentIndex) * (mViewWidth + 10);
            mDrawMatrix.postTranslate(tx, 0);
        } else {
            float ty = (slot - currentIndex) * (mViewHeight + 10);
            mDrawMatrix.postTranslate(0, ty);
        }
        return mDrawMatrix;
    }

    /**
     * A null bitmap adds a null entry without trimming. Otherwise the list is cut back to three
     * from the end. The index stays, so the view moves back one image: [A,B,C] at index 1 showing
     * B becomes [Z,A,B], showing A.
     */
    public void prependSlot(String filePath, Bitmap bitmap, int rotation) {
        LinkedList slots = sSlots;
        if (slots != null) {
            if (bitmap == null) {
                slots.addFirst(null);
            } else {
                slots.addFirst(createSlot(filePath, bitmap, rotation));

                if (slots.size() > 3) {
                    recycleSlot((ImageViewState) slots.getLast());
                    slots.removeLast();
                }
            }
        }
    }

    /**
     * [A,B,C] at index 1 becomes [B,C,D] after appending D, so C is shown. A null bitmap with
     * three or more entries increments the index, so the current entry stays the same while the
     * list grows to four.
     */
    public void appendSlot(String filePath, Bitmap bitmap, int rotation) {
        LinkedList slots = sSlots;
        if (slots != null) {
            if (bitmap == null) {
                int size = slots.size();
                if (size >= 3)
                    mCurrentIndex++;
                slots.addLast(null);
            } else {
                slots.addLast(createSlot(filePath, bitmap, rotation));

                if (slots.size() > 3) {
                    recycleSlot((ImageViewState) slots.getFirst());
                    slots.removeFirst();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.drawColor(Color.BLACK);
        final Paint paint = mPaint;
        paint.setAlpha(mAlpha);
        paint.setDither(true);

        // Nothing is drawn until the list holds at least three entries.
        int currentIndex = 0;
        int size = 0;
        LinkedList slots = sSlots;
        if (slots != null) {
            size = slots.size();

            if (size < 3)
                return;

            currentIndex = mCurrentIndex;
            if (currentIndex < 0 || currentIndex >= size)
                return;

            ImageViewState slot = (ImageViewState) slots.get(currentIndex);
            // Only slots with dirty set are drawn.
            if (slot != null && slot.dirty) {
                if (ImageFileFilter.isGif(slot.filePath) && mPlaceholder != null)
                    canvas.drawBitmap(mPlaceholder, getSlotMatrix(currentIndex), paint);
                else
                    canvas.drawBitmap(slot.mBitmap, getSlotMatrix(currentIndex), paint);
            }

            float currScale = getScale();
            // Neighbours show only at exactly scale 1 and when no rotation is running. The loop
            // visits currentIndex - 1 and currentIndex + 1 within range.
            if ( (currScale == 1) && mAnimating != true ) {
                for (int i = currentIndex - 1; i < currentIndex - 1 + 3; i++) {
                    if (i != currentIndex && i >= 0 && i < size) {
                        ImageViewState next = (ImageViewState) slots.get(i);

                        if (next == null || !next.dirty)
                            continue;

                        canvas.drawBitmap(next.mBitmap, getSlotMatrix(i), paint);
                    }
                }
            }

            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;

        // The layout bounds overwrite any size set by setOrientation or the defaults.
        mViewWidth = right - left;
        mViewHeight = bottom - top;

        super.onLayout(changed, left, top, right, bottom);
    }

    public void setPlaceholder(Bitmap bitmap) {
        mPlaceholder = bitmap;
    }

    private void init() {
        resetMatrix();
    }

    /**
     * Returns -1 for an index outside 0..2 or the list, or for a null entry.
     */
    public int getSlotRotation(int index) {
        int rotation = -1;
        if (index >= 0 && index <= 2) {
            LinkedList slots = sSlots;
            if (slots != null && index >= 0 && index < slots.size()) {
                ImageViewState slot = (ImageViewState) slots.get(index);
                if (slot != null)
                    rotation = slot.rotation;
            }
        }
        return rotation;
    }

    /**
     * Returns null for an out-of-range index or a null entry.
     */
    public Bitmap getBitmap(int index) {
        LinkedList slots = sSlots;
        if (slots != null && index >= 0 && index < slots.size()) {
            ImageViewState slot = (ImageViewState) slots.get(index);
            if (slot != null)
                return slot.mBitmap;
        }
        return null;
    }

    /**
     * Returns the shared scratch matrix, which later calls overwrite.
     */
    public Matrix getCurrentMatrix() {
        return getSlotMatrix(mCurrentIndex);
    }

    /**
     * Sets fixed sizes from the Surface rotation rather than measuring. The index is bumped only
     * when the list holds exactly four entries with a null last one.
     */
    public void setOrientation(int rotation) {
        mViewWidth = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 800 : 480;
        mViewHeight = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 480 : 800;
        LinkedList slots = sSlots;
        if (slots != null) {
            int size = slots.size();
            if (size > 0 && slots.getLast() == null && size == 4)
                mCurrentIndex++;
        }
    }

    public void translateBy(float dx, float dy) {
        translate(dx, dy);
        invalidateView();
    }
}
