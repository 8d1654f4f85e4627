/*
 * Fullscreen entry record; it starts with null path and Uri and id -1.
 */
package com.gardenor.photoviewer;

import android.net.Uri;

class FullscreenItem {
    final CWFullscreen fullscreen;
    String filePath;
    long mId;
    Uri uri;

    FullscreenItem(CWFullscreen cwfullscreen) {
        fullscreen = cwfullscreen;
        filePath = null;
        mId = -1;
        uri = null;
    }
}
