/*
 * Plain holder of a path, a progress value and a selection flag.
 */
package com.gardenor.photoviewer;

class PathEntry
{
    String mPath;

    int progress;

    boolean selected;

    PathEntry()
    {
        super();
    }
}
