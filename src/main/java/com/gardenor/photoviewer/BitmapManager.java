package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.util.WeakHashMap;

/**
 * Decodes bitmaps for BitmapLoader and keeps a DecodeState for each thread that decodes. A thread
 * whose state is CANCEL gets null instead of a bitmap.
 */
class BitmapManager
{
    public static enum State
    {
        CANCEL, ALLOW
    }

    private static BitmapManager sManager = null;

    /**
     * Weak keys, so a finished thread's entry goes away with the thread.
     */
    private final WeakHashMap threadStates = new WeakHashMap();

    private BitmapManager()
    {
    }

    public static synchronized BitmapManager instance()
    {
        if (sManager == null)
        {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    private synchronized DecodeState getOrCreateThreadState(Thread t)
    {
        DecodeState status = (DecodeState) threadStates.get(t);
        if (status == null)
        {
            status = new DecodeState();
            threadStates.put(t, status);
        }
        return status;
    }

    /**
     * Same result as BitmapFactory.decodeFileDescriptor(fd, null, options), so with
     * inJustDecodeBounds it returns null and only fills the options. The options are recorded
     * for the calling thread while the decode runs.
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options)
    {
        DecodeState status = getOrCreateThreadState(Thread.currentThread());
        if (status.state == State.CANCEL)
        {
            return null;
        }
        status.options = options;
        try
        {
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        }
        finally
        {
            status.options = null;
        }
    }
}
