/*
 * Holds one bitmap with its delay value and a reference to a GifDecoder.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

class DelayedFrame {
	final GifDecoder owner;
	public Bitmap bitmap;
	public int delay;

	public DelayedFrame(GifDecoder owner, Bitmap bitmap, int delay) {
		this.owner = owner;
		this.bitmap = bitmap;
		this.delay = delay;
	}
}
