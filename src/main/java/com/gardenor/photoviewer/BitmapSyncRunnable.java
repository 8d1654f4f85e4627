/*
 * Hands the crop screen's current bitmap to its handler thread, waits until that posted work
 * releases the latch, then runs face detection on the calling thread.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

class BitmapSyncRunnable implements Runnable {
	final CropImage cropImage;

	BitmapSyncRunnable(CropImage cropimage) {
		cropImage = cropimage;
	}

	public void run() {
		CountDownLatch countdownlatch = new CountDownLatch(1);
		Bitmap bitmap = cropImage.mBitmap;
		cropImage.mHandler.post(new BitmapApplyRunnable(this, bitmap, countdownlatch));
		try {
			// Awaiting on the handler's own thread would keep the posted runnable from ever
			// running.
			countdownlatch.await();
		} catch (InterruptedException interruptedexception) {
			throw new RuntimeException(interruptedexception);
		}
		cropImage.faceDetectTask.run();
	}
}
