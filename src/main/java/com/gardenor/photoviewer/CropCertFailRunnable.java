/*
 * Reports a failed crop certificate check. It shows the invalid-certificate string as a long
 * toast, using the crop activity as context, and then finishes cropImage.
 */
package com.gardenor.photoviewer;

import android.widget.Toast;

class CropCertFailRunnable implements Runnable {
	final CropCertCheckThread thread;

	CropCertFailRunnable(CropCertCheckThread thread) {
		super();
		this.thread = thread;
	}

	/**
	 * Runs on the crop activity's handler, so it may touch the UI.
	 */
	public void run() {
		String s = thread.cropImage.activity.getResources().getString(
				R.string.m_invlid_appcert_string);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(thread.cropImage.activity, s, Toast.LENGTH_LONG).show();
		thread.cropImage.finish();
	}
}
