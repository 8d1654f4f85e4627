/*
 * Lazily created singleton that wraps BitmapFactory's file-descriptor decode. The State enum has
 * two values, CANCEL and ALLOW, and the decode method shown here does not read either of them.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Decodes bitmaps for BitmapLoader. State is the decode state a DecodeState records.
 */
class BitmapManager
{
    public static enum State
    {
        CANCEL, ALLOW
    }

    private static BitmapManager sManager = null;

    private BitmapManager()
    {
    }

    /**
     * Synchronized, so two threads that call at the same time still share one instance.
     */
    public static synchronized BitmapManager instance()
    {
        if (sManager == null)
        {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    /**
     * Same result as BitmapFactory.decodeFileDescriptor(fd, null, options), so with
     * inJustDecodeBounds it returns null and only fills the options.
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options)
    {
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
