/*
 * State for one image view: matrix, file path, bitmap, rotation and a dirty flag.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class ImageViewState {
	final CWImageView view;
	Matrix mMatrix;
    String filePath;
    Bitmap mBitmap = null;
    int rotation = 0;
    boolean dirty;
    
	/**
	 * Both getters need mBitmap set; it starts null.
	 */
	public int getHeight() {
		return mBitmap.getHeight();
	}

	public int getWidth() {
		return mBitmap.getWidth();
	}
	
	ImageViewState(CWImageView imageView) {
		view = imageView;
	}
	
	@Override
	public String toString() {
		// Needs mMatrix assigned.
		return "mMatrix = " + mMatrix.toString() +
				", mFilePath = " + filePath +
				", mRotation = " + rotation +
				"";
	}
}
