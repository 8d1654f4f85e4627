/*
 * Locks the screen orientation when an action starts and unlocks it when the action stops, using
 * the fullscreen object's context and activity.
 */
package com.gardenor.photoviewer;

class FullscreenActionListener implements ActionCallback {
	final CWFullscreen fullscreen;

	FullscreenActionListener(CWFullscreen fullscreen) {
		this.fullscreen = fullscreen;
	}

	@Override
	public void onStart() {
		ImageUtils.lockScreenOrientation(this.fullscreen.mContext, this.fullscreen.mActivity);
	}

	@Override
	public void onStop() {
		ImageUtils.unlockScreenOrientation(this.fullscreen.mContext, this.fullscreen.mActivity);
	}
}
