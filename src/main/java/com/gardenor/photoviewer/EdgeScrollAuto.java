/*
 * Slides an unzoomed image off whichever edge it was dragged toward in halving 50 ms steps, then
 * resets it and loads the neighbouring image.
 */
package com.gardenor.photoviewer;

class EdgeScrollAuto implements Runnable { // 이미지가 이동한 방향으로 화면 밖으로 밀어낸 후
											// 이전 또는 다음 이미지를 불러온다.
	final CWFullscreen fullscreen;

	EdgeScrollAuto(CWFullscreen cwfullscreen) {
		super();
		fullscreen = cwfullscreen;
	}

	public void run() {
		if (CWFullscreen.noImages == true) {
			fullscreen.transitioning = false;
			return;
		}

		CWImageView civ = fullscreen.imageView;
		float x;
		float scale = civ.getScale();
		if (scale > 1.0F) {
			fullscreen.transitioning = false;
			return;
		}
		x = civ.getTranslateXValue();
		// Positive x means the image was dragged right, and the target is width plus 10; with
		// width 100 and x 30, the gap of 80 moves 40, then 20, and so on.
		if (x > 0.0F) {
			float f = (civ.getWidth() + 10) - x;
			if (f > 1.0F) {
				civ.translate(f / 2.0F, 0.0F);
				civ.invalidateView();
				// Rescheduling depends on the caller having set transitioning, so clearing it
				// halts the slide where it stands.
				if (fullscreen.transitioning)
					fullscreen.mHandler.postDelayed(this, 50L);
			} else {
				civ.translate(f, 0.0F);
				civ.invalidateView();
				civ.resetMatrix();
				fullscreen.showPreviousImage();
				fullscreen.transitioning = false;
			}
		} else if (x < 0.0F) {
			// Negative x mirrors this to the left and ends on the next image.
			float f1 = x + (civ.getWidth() + 10);
			if (f1 > 1.0F) {
				civ.translate(-f1 / 2.0F, 0.0F);
				civ.invalidateView();
				if (fullscreen.transitioning)
					fullscreen.mHandler.postDelayed(this, 50L);
			} else {
				civ.translate(-f1, 0.0F);
				civ.invalidateView();
				civ.resetMatrix();
				fullscreen.showNextImage();
				fullscreen.transitioning = false;
			}
		} else {
			fullscreen.transitioning = false;
		}
	}
}
