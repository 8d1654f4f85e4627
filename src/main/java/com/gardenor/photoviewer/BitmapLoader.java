/*
 * Decodes images from content URIs into memory-bounded bitmaps, crops bitmaps to a target size,
 * and holds helpers for closing resources and running work behind a progress dialog. makeBitmap
 * opens a read descriptor and hands it to makeBitmapFromDescriptor. That method reads the bounds,
 * gets a sample size from calculateSampleSize and computeSampleSize, then decodes the pixels. A
 * value of -1 for minSideLength or maxNumOfPixels means that limit is not applied. All methods are
 * static and share no state.
 */
package com.gardenor.photoviewer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapLoader
{
    private BitmapLoader()
    {
    }

    /**
     * Rounds the raw factor from computeSampleSize up to a power of two when it is 8 or less,
     * otherwise up to a multiple of 8; for example 3 becomes 4, and 11 becomes (11 + 7) / 8 * 8 =
     * 16.
     */
    public static int calculateSampleSize(Options options, int minSideLength, int maxNumOfPixels)
    {
        int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int sampleSize = 1;
        if (initialSize <= 8)
        {
            while (sampleSize < initialSize)
            {
                sampleSize <<= 1;
            }
        }
        else
        {
            sampleSize = ((initialSize + 7) / 8) * 8;
        }
        return sampleSize;
    }

    /**
     * With minSideLength given, returns the larger of two factors: one keeps width times height
     * within maxNumOfPixels, the other is the largest that leaves both sides at least
     * minSideLength. For a 4000x3000 image with maxNumOfPixels 1000000, ceil(sqrt(12)) is 4; with
     * minSideLength 500, min(8, 6) is 6, so 6 is returned; with minSideLength -1 the result is 4.
     */
    private static int computeSampleSize(Options options, int minSideLength,
            int maxNumOfPixels)
    {
        int scaleConstant;
        int scaleLimit;
        double w = options.outWidth;
        double h = options.outHeight;
        if (maxNumOfPixels == -1)
        {
            scaleConstant = 1;
        }
        else
        {
            scaleConstant = (int)Math.ceil(Math.sqrt((w * h) / maxNumOfPixels));
        }
        if (minSideLength == -1)
        {
            scaleLimit = 128;
        }
        else
        {
            scaleLimit = (int)Math.min(Math.floor(w / minSideLength),
                    Math.floor(h / minSideLength));
        }

        if (scaleLimit < scaleConstant)
        {
            return scaleConstant;
        }
        else if ((maxNumOfPixels == -1) && (minSideLength == -1))
        {
            return 1;
        }
        else if (minSideLength == -1)
        {
            return scaleConstant;
        }
        else
        {
            return scaleLimit;
        }
    }

    /**
     * Returns null when the URI cannot be opened; otherwise the result is whatever
     * makeBitmapFromDescriptor returns for the opened descriptor.
     */
    public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels,
            Uri uri, ContentResolver cr)
    {
        ParcelFileDescriptor fd = null;
        try
        {
            fd = cr.openFileDescriptor(uri, "r");
            return makeBitmapFromDescriptor(minSideLength,maxNumOfPixels, uri, cr, fd, null);
        }
        catch(IOException ioe)
        {
            return null;
        }
        finally
        {
            closeQuietly(fd);
        }
    }

    /**
     * Decodes twice over the same descriptor: a bounds-only pass for outWidth and outHeight, then
     * a full decode at the computed inSampleSize. A null fd is opened from uri. The descriptor is
     * closed before returning, including one the caller passed. Caller-supplied options are
     * changed in place.
     */
    public static Bitmap makeBitmapFromDescriptor(int minSideLength,
            int maxNumOfPixels, Uri uri, ContentResolver cr,
            ParcelFileDescriptor fd, Options options)
    {
        try
        {
            if (fd == null)
            {
                fd = openDescriptor(uri, cr);
            }
            if (fd == null)
            {
                return null;
            } else {
	            if (options == null)
	            {
	                options = new Options();
	            }
	            FileDescriptor fileDescriptor = fd.getFileDescriptor();
	
	            // Try getting size
	            options.inJustDecodeBounds = true;
	            BitmapManager.instance()
	                    .decodeFileDescriptor(fileDescriptor, options);
	
	            // mCancel set or a dimension of -1 means the bounds pass gave no size, so no pixel
	            // decode is tried.
	            if ((options.mCancel) || (options.outWidth == -1)
	                    || (options.outHeight == -1))
	            {
	                return null;
	            }
	            options.inSampleSize = calculateSampleSize(options, minSideLength,
	                    maxNumOfPixels);
	            options.inJustDecodeBounds = false;
	            options.inDither = false;
	            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            return BitmapManager.instance()
	                    .decodeFileDescriptor(fileDescriptor, options);
            }
        }
        catch (OutOfMemoryError ex)
        {
            // Running out of memory on a large image yields null instead of propagating the error
            // to the caller.
            PhotoLog.errorWithException("Util", "makeBitmap(): Got oom exception - ", ex);
            return null;
        } finally
        {
        	closeQuietly(fd);
        }
    }
    
    /**
     * Produces a dstWidth by dstHeight bitmap. Without stretching, a source smaller on either side
     * is drawn 1:1 and centered on a new transparent bitmap; for example, a 100x300 source into
     * 200x200 takes rows 50 to 250 and lands at x 50 to 150. Otherwise the source is scaled to
     * cover the target and its center is cut out. The passed matrix is overwritten.
     */
    public static Bitmap centerCropBitmap(Matrix matrix, Bitmap bitmap, int dstWidth, int dstHeight, boolean stretchEnabled, boolean recycleIntermediate)
    {
    	int w = bitmap.getWidth();
    	int h = bitmap.getHeight();
        Bitmap rvBitmap;
    	int deltaWidth = w - dstWidth;
        int deltaHeight = h - dstHeight;
    	
        if (!stretchEnabled && ((deltaWidth < 0) || (deltaHeight < 0)))
        {
        	rvBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(rvBitmap);
            int left = Math.max(0, deltaWidth / 2);
            int top = Math.max(0, deltaHeight / 2);
            Rect srcRect = new Rect(left, top, Math.min(dstWidth, bitmap.getWidth()) + left,
                    Math.min(dstHeight, bitmap.getHeight()) + top);
            
            int deltaX = (dstWidth - srcRect.width())/2;
            int deltaY = (dstHeight - srcRect.height())/2;
            
            Rect dstRect = new Rect(deltaX,deltaY,dstWidth-deltaX,dstHeight-deltaY);
            c.drawBitmap(bitmap, srcRect, dstRect, null);
        }
        else
        {
        	float scale;
        	float srcWidth = bitmap.getWidth();
        	float srcHeight = bitmap.getHeight();
        	
        	// Scaling is skipped when the scale factor lies between 0.9 and 1.0
        	Matrix matrixPtr;
        	// A source with a wider aspect than the target is scaled by height, otherwise by
        	// width, so both target sides are covered; 400x200 into 100x100 gives scale 0.5, a
        	// 200x100 image, and a crop starting at x 50.
        	if (srcWidth / srcHeight > (float)dstWidth / dstHeight)
        	{
        		scale = dstHeight / srcHeight;
        		if (scale < 0.9F || scale > 1.0F)
        		{
        			matrix.setScale(scale, scale);
        			matrixPtr = matrix;
        		} else {
        			matrixPtr = null;
        		}
        	} else {
        		scale = dstWidth / srcWidth;
        		if (scale < 0.9F || scale > 1.0F)
        		{
        			matrix.setScale(scale, scale);
        			matrixPtr = matrix;
        		} else {
        			matrixPtr = null;
        		}
        	}
        	
        	Bitmap scaledBitmap;
        	if (matrixPtr != null)
        	{
        		scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixPtr, true);
        	} else {
        		scaledBitmap = bitmap;
        	}
    	
        	int x = Math.max(0, scaledBitmap.getWidth() - dstWidth);
        	int y = Math.max(0, scaledBitmap.getHeight() - dstHeight);
        	rvBitmap = Bitmap.createBitmap(scaledBitmap, x / 2, y / 2, dstWidth, dstHeight);
    		
        	if (recycleIntermediate && scaledBitmap != bitmap) {
        		scaledBitmap.recycle();
        	}
        }
        
        return rvBitmap;
    }

    /**
     * Turns an IOException from opening into a null return, which makeBitmapFromDescriptor treats
     * as failure.
     */
    private static ParcelFileDescriptor openDescriptor(Uri uri,
            ContentResolver cr)
    {
        ParcelFileDescriptor fd;
        try
        {
            fd = cr.openFileDescriptor(uri, "r");
        }
        catch (IOException ioe)
        {
            fd = null;
        }
        return fd;
    }

    /**
     * Catches Throwable, so even errors thrown while closing are swallowed; a null fd does
     * nothing.
     */
    public static void closeQuietly(ParcelFileDescriptor fd) {
    	if (fd != null)
        {
            try
            {
                fd.close();
            }
            catch (Throwable ex)
            {
                // ignore.
            }
        }
    }

    /**
     * Same pattern as closeQuietly, for any Closeable.
     */
    public static void closeStream(Closeable c) {
    	if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Throwable ex)
            {
                // ignore.
            }
        }
    }
    
    /**
     * Shows an indeterminate dialog on the calling thread, so the call belongs on the UI thread,
     * then starts a new thread running a ProgressTask built from the activity, target, dialog and
     * handler.
     */
    public static void runWithProgress(final ListenerActivity hActivity, final String dialogTitle,
            final String dialogMessage, final Runnable target, final Handler handler)
    {
        // Make the progress dialog uncancelable
    	
        ProgressDialog progressDialog = ProgressDialog.show(hActivity, dialogTitle, dialogMessage,
                true, false);
        new Thread(new ProgressTask(hActivity, target, progressDialog, handler)).start();
    }

}
