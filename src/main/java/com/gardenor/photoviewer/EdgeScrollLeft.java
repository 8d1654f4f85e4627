/*
 * Pushes an unzoomed image off the left edge in halving 50 ms steps, then resets its matrix and
 * shows the next image.
 */
package com.gardenor.photoviewer;

class EdgeScrollLeft implements Runnable { // 이미지를 왼쪽 화면 밖으로 밀어낸 후 다음 이미지를 불러온다.
	final CWFullscreen fullscreen;

	EdgeScrollLeft(CWFullscreen cwfullscreen) {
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
		// This is the remaining distance to width plus 10 past the edge; with width 100 and x 0 it
		// is 110, so the first step moves 55.
		float x = civ.getTranslateXValue() + (civ.getWidth() + 10);
		if (x > 1.0F) {
			civ.translate(-x / 2.0F, 0.0F);
			civ.invalidateView();
			if (fullscreen.transitioning)
				fullscreen.mHandler.postDelayed(this, 50L);
		} else {
			civ.translate(-x, 0.0F);
			civ.invalidateView();
			civ.resetMatrix();
			fullscreen.showNextImage();
			fullscreen.transitioning = false;
		}
	}
}
