package com.gardenor.photoviewer;

import android.content.res.Resources;
import android.widget.Toast;

/**
 * Shows a long toast that the device is not certified, then finishes the activity.
 */
class ShowToastAndFinish implements Runnable
{
    final FullscreenCertCheckThread mThread;

    ShowToastAndFinish(FullscreenCertCheckThread thread)
    {
        mThread = thread;
    }

    public void run() {
        // The activity is read from the thread when run, not when this is constructed.
        final Resources res = mThread.activity.mContext.getResources();

        String msg = res.getString(R.string.m_invlid_appcert_string);
        Toast.makeText(mThread.activity.mContext, msg, Toast.LENGTH_LONG).show();
        mThread.activity.finish();
    }
}
