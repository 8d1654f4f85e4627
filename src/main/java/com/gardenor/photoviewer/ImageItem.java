package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One image for the fullscreen viewer: its URI, decoded bitmap, size and title.
 */
class ImageItem {
    final CWFullscreen owner;
    Uri uri;
    Bitmap mBitmap;
    int width;
    int height;
    String title;

    ImageItem(CWFullscreen activity) {
        owner = activity;
    }
}
