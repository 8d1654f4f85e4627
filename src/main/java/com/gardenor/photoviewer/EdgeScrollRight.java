/*
 * Pushes an unzoomed image off the right edge in halving 50 ms steps, then resets its matrix and
 * shows the previous image.
 */
package com.gardenor.photoviewer;

class EdgeScrollRight implements Runnable { // 이미지를 오른쪽 화면 밖으로 밀어낸 후 이전 이미지를 불러온다.
	final CWFullscreen fullscreen;

	EdgeScrollRight(CWFullscreen cwfullscreen) {
		super();
		fullscreen = cwfullscreen;
	}

	public void run() {
		if (CWFullscreen.noImages == true) {
			fullscreen.transitioning = false;
			return;
		}

		CWImageView civ = fullscreen.imageView;
		float scale = civ.getScale();
		if (scale > 1.0F) {
			fullscreen.transitioning = false;
			return;
		}
		float x = civ.getTranslateXValue();
		// With width 100 and x 20 the gap is 90, so steps move 45, then 22.5, and so on until one
		// pixel or less remains.
		float f = (civ.getWidth() + 10) - x;
		if (f > 1.0F) {
			civ.translate(f / 2.0F, 0.0F);
			civ.invalidateView();
			if (fullscreen.transitioning)
				fullscreen.mHandler.postDelayed(this, 50L);
		} else {
			civ.translate(f, 0.0F);
			civ.invalidateView();
			civ.resetMatrix();
			fullscreen.showPreviousImage();
			fullscreen.transitioning = false;
		}
	}
}
