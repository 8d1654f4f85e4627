/*
 * Background thread that queries media store images matching the browser's selection. It decodes
 * micro thumbnails for a window of rows into the static thumbCache, keyed by the id as text, and
 * sends what=3 to the handler so the UI can redraw. After the pass, once the cache holds over 100
 * entries, it removes ids that were cached before the run but not touched in the window. close and
 * run share the running and closing flags.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Set;

class ThumbnailLoaderThread extends Thread {
    final CWPhotoQueryBrowser browser;
    private int firstPosition = 0;
    private int loadCount = 0;
    private boolean running = true;
    private boolean closing = false;
    private Context mContext = null;
    Handler handler = null;
    private Cursor mCursor = null;

    public ThumbnailLoaderThread(CWPhotoQueryBrowser cwphotoquerybrowser,
        Context context, Handler handler1, int firstPosition1, int count)
    {
        super();
        browser = cwphotoquerybrowser;
        mContext = context;
        handler = handler1;
        this.firstPosition = firstPosition1;
        this.loadCount = count;
        this.closing = false;
    }
    
    /**
     * Called from another thread: clearing running stops the loop at its next check, and closing
     * skips the cache trim. Then it closes the cursor, interrupts, and joins, so it blocks until
     * run returns.
     */
    public void close() {
        running = false;
        closing = true;
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        try {
            interrupt();
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void run() {
        int position;
        running = true;
        
        mCursor = browser.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, CWPhotoQueryBrowser.projection,
            browser.selection, browser.selectionArgs, null);
        if (mCursor != null)
        {
            ArrayList<String> thumbid_list = new ArrayList<String>();
            // Snapshot of ids cached before this pass; ids met in the window are removed from it,
            // leaving the trim candidates.
            for (String thumb_id : (Set<String>) CWPhotoQueryBrowser.thumbCache.keySet()) {
                thumbid_list.add(thumb_id);
            }
            try {
                if (mCursor.getCount() > 0)
                {
                    // Starts 10 rows before the requested first position, clamped at 0. Example:
                    // first 25, count 20 covers rows 15 through 35; first 4 covers rows 0 through
                    // 20.
                    position = Math.max(0, this.firstPosition - 10);
                    int toPosition = position + this.loadCount;
                    mCursor.moveToPosition(position);
                    
                    int decodeCount = 0;    // 썸네일 불러온 갯수
                    while (mCursor != null) {
                        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
                        if (!CWPhotoQueryBrowser.thumbCache.containsKey("" + id))
                        {
                            if (mContext == null) {
                                break;
                            }
                            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            decodeCount++;
                            CWPhotoQueryBrowser.thumbCache.put("" + id, bitmap);
                            // After more than 20 new decodes, each further decode also sends
                            // what=3, so the UI updates during long passes.
                            if (decodeCount > 20) {
                                handler.sendEmptyMessage(3);
                            }
                        } else {
                            thumbid_list.remove("" + id);
                        }
                        // Stops after toPosition, at the last row, or once close has cleared
                        // running.
                        if (mCursor == null || mCursor.getPosition() >= toPosition || !mCursor.moveToNext() || !running) {
                            break;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Catches a cursor that close() nulled or closed between a check and its use;
                // cleanup below still runs.
                e.printStackTrace();
            }
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = null;
            // The trim removes only the old untouched ids, so the cache can stay above 100
            // afterward.
            if (!closing) {
                synchronized (CWPhotoQueryBrowser.thumbCache)
                {
                    if (CWPhotoQueryBrowser.thumbCache.size() > 100) {
                        for (int i = 0; i < thumbid_list.size(); i++) {
                            CWPhotoQueryBrowser.thumbCache.remove(thumbid_list.get(i));
                        }
                    }
                }
            }
            thumbid_list.clear();
            // Sent after every finished pass, even one that decoded nothing.
            handler.sendEmptyMessage(3);
            running = false;
        }
    }
}
