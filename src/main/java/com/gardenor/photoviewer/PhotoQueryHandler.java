/*
 * Message handler for the photo query browser: what 1 starts loading thumbnails, what 3 redraws
 * the adapter, and any other message goes to the base Handler.
 */
package com.gardenor.photoviewer;

import android.os.Handler;
import android.os.Message;

class PhotoQueryHandler extends Handler {
    final CWPhotoQueryBrowser mBrowser;
    PhotoQueryHandler(CWPhotoQueryBrowser browser) {
        mBrowser = browser;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 1:
            {
                int firstpos = 0;

                // Loads from a first position of 0 with the fixed argument 10, passing the
                // browser's own handler.
                mBrowser.loadThumbnails(mBrowser.mContext,
                        mBrowser.mHandler, firstpos, 10);

                break;
            }

            case 3:
            {
                // Skipped while the browser has no adapter yet.
                if(mBrowser.adapter != null)
                    mBrowser.adapter.notifyDataSetChanged();

                break;
            }

            default:
            {
                super.handleMessage(msg);
                break;
            }
        }
    }
}
