package com.gardenor.photoviewer;

import android.graphics.Bitmap;

/**
 * Runnable that passes its bitmap to CropImage.saveOutput when run.
 */
class SaveResultTask implements Runnable {
	final Bitmap bitmap;
	final CropImage cropImage;

	SaveResultTask(CropImage cropImage, Bitmap bitmap) {
		this.cropImage = cropImage;
		this.bitmap = bitmap;
	}
	
	public void run() {
		cropImage.saveOutput(this.bitmap);
	}
}
