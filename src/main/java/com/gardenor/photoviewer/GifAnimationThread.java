/*
 * Plays a GIF for the fullscreen viewer on a background thread. The decoder reads the whole stream
 * first. Each pass then walks the frames: it stores each frame in fullscreen.currentBitmap, posts
 * gifFrameRunnable to the activity's handler and sleeps for that frame's delay. The gifRunning
 * flag is shared with the activity and checked before every pass and every frame.
 */
package com.gardenor.photoviewer;

import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * Decodes the GIF at uri on this thread and posts each frame to the UI through gifFrameRunnable. It
 * stops whenever gifRunning is cleared.
 */
class GifAnimationThread extends Thread {
    final CWFullscreen fullscreen;
    final CWImageView imageView;
    final Uri uri;

    GifAnimationThread(CWFullscreen fullscreen, String name, Uri uri, CWImageView imageView) {
        super(name);
        this.fullscreen = fullscreen;
        this.uri = uri;
        this.imageView = imageView;
    }

    public void run() {
        GifDecoder decoder = new GifDecoder();
        try {
            decoder.read(fullscreen.getContentResolver().openInputStream(uri));
            while (true) {
                if (!fullscreen.gifRunning) {
                    break;
                }

                int frameCount = decoder.frameCount();
                int loopCount = decoder.loopCount();
                int frameDelay = 1000;

                // A single frame with loop count 1 is treated as a still image: the bitmap and
                // placeholder are cleared and playback stops without posting a frame.
                if (frameCount == 1 && loopCount == 1) {
                    fullscreen.currentBitmap = null;
                    imageView.setPlaceholder(null);
                    fullscreen.gifRunning = false;
                    break;
                }

                for (int i = 0; i < frameCount; i++) {
                    if (!fullscreen.gifRunning) {
                        break;
                    }

                    fullscreen.currentBitmap = decoder.getFrame(i);
                    frameDelay = decoder.getDelay(i);
                    // A delay of 0 or less becomes 1000 ms, so a frame with delay 0 stays on
                    // screen for one second.
                    frameDelay = (frameDelay > 0) ? frameDelay : 1000;
                    fullscreen.mHandler.post(fullscreen.gifFrameRunnable);

                    try {
                        // An interrupt only cuts the sleep short; the loop goes on to the next
                        // gifRunning check.
                        Thread.sleep(frameDelay);
                    }
                    catch (InterruptedException intrpEx) {
                    }
                }

                // a loop count of 0 repeats the animation forever
                if (loopCount != 0) {
                    // Any nonzero loop count stops after a single pass; the count itself is never
                    // used as a number of repeats.
                    fullscreen.gifRunning = false;
                    break;
                }
            }
        }
        catch (FileNotFoundException fnfEx) {
            PhotoLog.errorWithException("CWFullscreen", "startGifAnimationIfNeeded(): file not found - ", fnfEx);
        }

        // Runs after a normal end or a missing file, freeing the decoder's frames.
        decoder.clear();
    }
}
