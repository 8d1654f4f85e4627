/*
 * Background thread that checks device certification and vendor status. When either check fails,
 * it posts a ShowToastAndFinish built from this thread to the fullscreen activity's handler, so
 * that work runs on the handler's thread.
 */
package com.gardenor.photoviewer;

import com.gardenor.cwappcert.CWAppCert;

class FullscreenCertCheckThread extends Thread {
    final CWFullscreen activity;

    FullscreenCertCheckThread(CWFullscreen activity, String name) {
        super(name);
        this.activity = activity;
    }

    /**
     * Runs off the UI thread. A failure of either check is posted to the activity's handler, and
     * success does nothing.
     */
    public void run() {
        if (!CWAppCert.isCertifiedDevice() || !ImageUtils.isVendorDevice()) {
            activity.mHandler.post(new ShowToastAndFinish(this));
        }
    }
}
