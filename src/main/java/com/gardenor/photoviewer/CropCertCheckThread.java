/*
 * Background check that posts a CropCertFailRunnable to cropImage's handler when the device is not
 * certified by CWAppCert or is not a vendor device. When both checks pass, nothing happens.
 */
package com.gardenor.photoviewer;

import com.gardenor.cwappcert.CWAppCert;

class CropCertCheckThread extends Thread {
	final CropImage cropImage;

	CropCertCheckThread(CropImage cropImage, String s) {
		super(s);
		this.cropImage = cropImage;
	}

	/**
	 * Runs off the UI thread; failure is shown and handled on cropImage's handler.
	 */
	public void run() {
		if (!CWAppCert.isCertifiedDevice() || !ImageUtils.isVendorDevice())
			cropImage.mHandler.post(new CropCertFailRunnable(this));
	}
}
