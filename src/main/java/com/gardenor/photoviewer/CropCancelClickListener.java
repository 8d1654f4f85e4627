package com.gardenor.photoviewer;

import android.view.View;

class CropCancelClickListener implements android.view.View.OnClickListener {
	final CropImage cropImage;

	CropCancelClickListener(CropImage cropimage) {
		cropImage = cropimage;
	}

	public void onClick(View view) {
		// 0 is RESULT_CANCELED; zero transition ids turn off the closing animation.
		cropImage.setResult(0);
		cropImage.finish();
		cropImage.overridePendingTransition(0, 0);
	}
}
