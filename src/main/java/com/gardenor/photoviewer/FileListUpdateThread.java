/*
 * Loads the image list for one folder on a background thread. It queries external MediaStore
 * images sorted by path, clears the browser's items, posts each row as a FileItem, then schedules
 * the browser's updateGridRunnable. A special folder value selects every image instead of one
 * folder. fileCount is reset to 0 before any query, and the loop stops early once the browser sets
 * fileStopFlag. When the folder has no images, a second query over all images decides between
 * showing storage status and posting a ListRefreshRunnable.
 */
package com.gardenor.photoviewer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

class FileListUpdateThread extends Thread
{
    final CWThumbBrowser browser;
    final String folder;

    FileListUpdateThread(CWThumbBrowser info, String name, String path)
    {
        super(name);
        this.browser = info;
        this.folder = path;
        return;
    }
    
    public void run()
    {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        browser.fileCount = 0;
        Cursor cursor = null;
        try
        {
            boolean allImages = folder.equals(";all_images_folder;%^$&#*@(!)<>?");
            // Only files directly inside the folder, not inside its subfolders
            String selection = allImages ? null : "_data LIKE ? AND _data NOT LIKE ?";
            // Only direct children match: for folder "/pics/", "/pics/a.jpg" passes while
            // "/pics/x/b.jpg" is excluded by the second pattern. This relies on folder ending with
            // a separator.
            String[] selectionArgs = allImages ? null : new String[] {folder + "%", folder + "%/%"};
            ContentResolver contentResolver = browser.getContentResolver();
            Uri uri = ImageUtils.externalImageUri;
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, "_data ASC");
            if (cursor != null)
            {
                browser.clearFileItems();
                if (cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    browser.hideStorageStatus();
                    // Holds the full cursor count even if fileStopFlag cuts the loop short.
                    browser.fileCount = cursor.getCount();
                    // fileStopFlag is checked before every row, so setting it ends the walk after
                    // the current row; rows already posted stay.
                    while (!browser.fileStopFlag)
                    {
                        FileItem item = new FileItem(browser);
                        item.mId = cursor.getLong(0);
                        item.filePath = cursor.getString(1);
                        browser.postFileItem(item);
                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }
                    // Runs updateGridRunnable 50 ms later, on the handler's thread.
                    browser.mHandler.postDelayed(browser.updateGridRunnable, 50L);
                }
                else
                {
                    // The first cursor is closed and cleared before the variable is reused, so
                    // finally closes only the second one.
                    cursor.close();
                    cursor = null;
                    try
                    {
                        // The folder has no images; check whether there are any images at all
                        cursor = browser.getContentResolver().query(ImageUtils.externalImageUri, projection, null, null, "_data ASC");
                        // A null or empty result here means no images exist anywhere.
                        if (cursor == null || cursor.getCount() == 0)
                        {
                            browser.showStorageStatus();
                        }
                        else
                        {
                            cursor.close();
                            cursor = null;
                            browser.mHandler.post(new ListRefreshRunnable(this));
                        }
                    }
                    catch (Exception e)
                    {
                        PhotoLog.errorWithException("CWThumbBrowser", "updateDirAndFileList(): could not get cursor from database - ", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            PhotoLog.errorWithException("CWThumbBrowser", "updateFileList(): could not get cursor from database - ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

}
