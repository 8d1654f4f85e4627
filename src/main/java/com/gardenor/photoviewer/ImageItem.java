package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One image for the fullscreen viewer: its URI, decoded bitmap, placement, rotation and file path.
 */
class ImageItem {
    final CWFullscreen owner;
    Uri uri;
    Bitmap mBitmap;
    int placement;
    int rotation;
    String filePath;

    ImageItem(CWFullscreen activity) {
        owner = activity;
    }
}
