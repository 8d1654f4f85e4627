/*
 * On cancel, the screen orientation is unlocked through ImageUtils before finish() is called on
 * the CWFullscreen.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

/**
 *@class FullscreenCancelListener
 *@brief 对话框取消时关闭全屏页的监听器
 *@function onCancel()
 */
class FullscreenCancelListener implements DialogInterface.OnCancelListener 
{
	private final CWFullscreen fullscreen;

	FullscreenCancelListener(CWFullscreen fullscreen) {
		this.fullscreen = fullscreen;
	}

	public void onCancel(DialogInterface dialog) {
		ImageUtils.unlockScreenOrientation(fullscreen.mContext,
				fullscreen.mActivity);
		fullscreen.finish();
	}

}
