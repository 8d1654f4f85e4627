/*
 * Drives the fullscreen slideshow as a message loop on this handler: a fade-out leads to an image
 * switch, then a fade-in, which schedules the next fade-out after the slideshow delay.
 */
package com.gardenor.photoviewer;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class AnimationHandler extends Handler {
	final CWFullscreen fullscreen;

	AnimationHandler(CWFullscreen cwfullscreen) {
		super();
		fullscreen = cwfullscreen;
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		CWImageView civ = fullscreen.imageView;
		int duration = fullscreen.getResources().getInteger(
				R.integer.animation_duration);
		// The cycle runs as follows: 100 or 400 fades out, 200 follows one animation duration
		// later and changes the image, and 300 fades in and queues 400 after the duration plus
		// slideshowDelay.
		switch (message.what) {
		case 200:
			fullscreen.showNextImageAnimated(false);
			sendEmptyMessage(300);
			break;

		case 100:
		case 400:
			if (fullscreen.slideshowRunning) {
				Animation a = AnimationUtils.loadAnimation(fullscreen.mContext,
						R.anim.scale_fade_out2);
				civ.startAnimation(a);
				sendEmptyMessageDelayed(200, duration);
			}
			break;

		case 300:
			Animation a = AnimationUtils.loadAnimation(fullscreen.mContext,
					R.anim.scale_fade_in2);
			civ.startAnimation(a);
			if (fullscreen.slideshowRunning)
				sendEmptyMessageDelayed(400,
						(long) duration + fullscreen.slideshowDelay);
			break;

		default:
			break;
		}
	}

}
