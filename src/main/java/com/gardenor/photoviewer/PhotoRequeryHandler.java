/*
 * Handler built with the no-argument constructor, so it is bound to the constructing thread's
 * Looper. Each delivered message restarts the CWPhotoQueryBrowser's query through the adapter's
 * own query handler, with null as the second argument.
 */
package com.gardenor.photoviewer;

import android.os.Handler;
import android.os.Message;

/**
 * Any message, whatever its what value, reruns the browser query. Nothing happens until the
 * adapter exists.
 */
class PhotoRequeryHandler extends Handler {
    final CWPhotoQueryBrowser browser;
    PhotoRequeryHandler(CWPhotoQueryBrowser cwphotoquerybrowser) {
        super(); browser = cwphotoquerybrowser;
    }
    
	@Override
	public void handleMessage(Message message) {
        if (browser.adapter != null) {
            browser.startQuery(browser.adapter.getQueryHandler(), null);
        }
	}
}
