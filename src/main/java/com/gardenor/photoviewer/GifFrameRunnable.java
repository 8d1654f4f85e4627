/*
 * Reapplies the fullscreen viewer's current bitmap as its image view placeholder and invalidates
 * the view, so the next frame shows.
 */
package com.gardenor.photoviewer;

class GifFrameRunnable implements Runnable { // 현재 비트맵을 이미지 뷰에 다시 설정한다
	final CWFullscreen fullscreen;

	GifFrameRunnable(CWFullscreen cwfullscreen) {
		super();
		fullscreen = cwfullscreen;
	}

	/**
	 * Reapplies the current bitmap as placeholder; a null bitmap leaves the view unchanged.
	 */
	public void run() {
		// While the static noImages flag is set, the view is not touched at all.
		if (CWFullscreen.noImages == true)
			return;

		CWImageView civ = fullscreen.imageView;
		if (fullscreen.currentBitmap != null) {
			civ.setPlaceholder(fullscreen.currentBitmap);
			civ.invalidateView();
		}
	}
}
