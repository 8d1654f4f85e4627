/*
 * Runs the crop screen's crop action when the apply button is clicked.
 */
package com.gardenor.photoviewer;

import android.view.View;

class CropApplyClickListener implements android.view.View.OnClickListener {
	final CropImage cropImage;

	CropApplyClickListener(CropImage cropimage) {
		cropImage = cropimage;
	}

	public void onClick(View view) {
		cropImage.doCrop();
	}
}
