/*
 * Holds one image row, its MediaStore id and file path, as FileListUpdateThread fills it for the
 * browser.
 */
package com.gardenor.photoviewer;

class FileItem
{
    long mId;

    String filePath;

    final CWThumbBrowser browser;

    FileItem(CWThumbBrowser thumbbrowser)
    {
        super();
        this.browser = thumbbrowser;
    }

    public String toString()
    {
        return "mFilePath = " + filePath + ", mId = " + mId;
    }

}
