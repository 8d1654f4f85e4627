package com.gardenor.photoviewer;

import com.gardenor.cwappcert.CWAppCert;

class CertCheckThread2 extends Thread {
	final CropImage cropImage;

	CertCheckThread2(CropImage cropimage, String s) {
		super(s);
		cropImage = cropimage;
	}

	/**
	 * Runs off the UI thread; failure is shown and handled on cropImage's handler.
	 */
	public void run() {
		if (!CWAppCert.isCertifiedDevice() || !ImageUtils.isVendorDevice())
			cropImage.mHandler.post(new ShowToastAndFinish2(this));
	}
}
