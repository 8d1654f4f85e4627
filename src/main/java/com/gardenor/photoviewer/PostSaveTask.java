/*
 * Clears the crop view, then recycles the bitmap, so the bitmap is unusable afterward.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

class PostSaveTask implements Runnable {
	final Bitmap bitmap;
	final CropImage cropImage;
	
	PostSaveTask(CropImage cropImage, Bitmap bitmap) {
		this.cropImage = cropImage;
		this.bitmap = bitmap;
	}
	
	public void run() {
		cropImage.cropImageView.clear();
		bitmap.recycle();		
	}
}
