package com.gardenor.photoviewer;

import android.content.res.Resources;
import android.widget.Toast;

/**
 * Shows a long toast that the device is not certified, then finishes the activity.
 */
class ShowToastAndFinish implements Runnable
{
    final FullscreenCertCheckThread mActivityHolder;

    ShowToastAndFinish(FullscreenCertCheckThread activityHolder)
    {
        mActivityHolder = activityHolder;
    }

    public void run() {
        // The activity is read from the holder when run, not when this is constructed.
        final Resources res = mActivityHolder.activity.mContext.getResources();

        String msg = res.getString(R.string.m_invlid_appcert_string);
        Toast.makeText(mActivityHolder.activity.mContext, msg, Toast.LENGTH_LONG).show();
        mActivityHolder.activity.finish();
    }
}
