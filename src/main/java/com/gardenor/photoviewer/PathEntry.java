package com.gardenor.photoviewer;

/**
 * Plain holder whose fields are set directly; none are initialized here.
 */
class PathEntry
{
    String mPath;

    int position;

    boolean selected;

    PathEntry()
    {
        super();
    }
}
