/*
 * Eases the fullscreen image back into bounds, closing half the remaining gap every 50 ms and
 * snapping into place once within one pixel.
 */
package com.gardenor.photoviewer;

class BoundsCorrector implements Runnable { // 이미지가 경계를 벗어났을 때
	// 제자리로 되돌린다
	final CWFullscreen fullscreen;

	BoundsCorrector(CWFullscreen cwfullscreen) {
		super();
		fullscreen = cwfullscreen;
	}

	public void run() {
		if (CWFullscreen.noImages == true)
			return;

		CWImageView civ = fullscreen.imageView;
		float scale = civ.getScale();
		// When zoomed, computeOffset fills in the correction; an offset of 8 moves 4, then 2, then
		// 1, and the last step snaps.
		if (scale > 1.0F) {
			float offsetX[] = new float[1];
			float offsetY[] = new float[1];
			civ.computeOffset(offsetX, offsetY);
			if (offsetX[0] > 1.0F || offsetX[0] < -1F || offsetY[0] > 1.0F
					|| offsetY[0] < -1F) {
				civ.translate(offsetX[0] / 2.0F, offsetY[0] / 2.0F);
				civ.invalidateView();
				// No further steps are queued while a transition is running.
				if (!fullscreen.transitioning)
					fullscreen.mHandler.postDelayed(this, 50L);
			} else {
				civ.translate(offsetX[0], offsetY[0]);
				civ.invalidateView();
			}
		} else {
			// An unzoomed image only has its horizontal shift undone, pulling x back to zero.
			float x = civ.getTranslateXValue();
			if (x > 0.0F || x < 0.0F)
				if (x > 1.0F || x < -1F) {
					civ.translate(-x / 2.0F, 0.0F);
					civ.invalidateView();
					if (!fullscreen.transitioning)
						fullscreen.mHandler.postDelayed(this, 50L);
				} else {
					civ.translate(-x, 0.0F);
					civ.invalidateView();
				}
		}
	}
}
