/*
 * Swaps a new bitmap into the crop screen and then releases a latch, so a thread waiting on the
 * latch resumes only after the view has been updated.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

class BitmapApplyRunnable implements Runnable {
	final BitmapSyncRunnable holder;
	final Bitmap bitmap;
	final CountDownLatch latch;

	BitmapApplyRunnable(BitmapSyncRunnable holder, Bitmap bitmap, CountDownLatch countDownLatch) {
		this.holder = holder;
		this.bitmap = bitmap;
		this.latch = countDownLatch;
	}

	@Override
	public void run() {
		// Only a different, non-null bitmap is swapped in. The old bitmap is recycled after the
		// view takes the new one, so the view never shows a recycled bitmap.
		if (this.bitmap != holder.cropImage.mBitmap && this.bitmap != null) {
			holder.cropImage.cropImageView.setImageBitmap(holder.cropImage.filePath, this.bitmap, 0);
			holder.cropImage.mBitmap.recycle();
			holder.cropImage.mBitmap = this.bitmap;
		}

		if (holder.cropImage.cropImageView.getScale() == 1F) 
			holder.cropImage.cropImageView.clampPosition();

		this.latch.countDown();		
	}
}
