/*
 * Closes the crop screen on click, reporting a cancelled result with no exit animation.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.view.View;

class CropCancelClickListener implements android.view.View.OnClickListener {
	final CropImage cropImage;

	CropCancelClickListener(CropImage cropimage) {
		cropImage = cropimage;
	}

	public void onClick(View view) {
		cropImage.setResult(Activity.RESULT_CANCELED);
		cropImage.finish();
		// Zero resources disable the transition, and the call has to follow finish.
		cropImage.overridePendingTransition(0, 0);
	}
}
