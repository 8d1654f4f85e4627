/*
 * Slides the fullscreen image after a fling in shrinking steps, reposting itself on the owner's
 * handler after each step until the speed dies out or the current image becomes pannable.
 */
package com.gardenor.photoviewer;

class FlingRunnable
  implements Runnable
{
private float speedX, speedY;
final float distanceX, distanceY;
final FullscreenGestureListener owner;
private CWImageView imageView;

FlingRunnable(FullscreenGestureListener owner,
		final float dx, final float dy)
{
	this.owner = owner;
	this.distanceX = dx;
	this.distanceY = dy;
	imageView = owner.fullscreen.imageView;
	speedX = dx;
	speedY = dy;
}

@Override
public void run()
{
	boolean post = false;

	// Each axis halves only while above 5, so a starting speed of 40 moves by 20, then 10, then 5,
	// and then stops.
	if (Math.abs(speedX) > 5.0F) {
		speedX /= 2.0F;
		post = true;
	}
	if (Math.abs(speedY) > 5.0F) {
		speedY /= 2.0F;
		post = true;
	}
	if (post) {
		owner.fullscreen.swipeArmed = true;
		imageView.translateBy(-speedX, -speedY);
		if (owner.fullscreen.isPannableCurrent()) {
			// A pannable image undoes the step and ends the chain by not reposting.
			imageView.translateBy(speedX, speedY);
			imageView.invalidateView();
		} else {
			imageView.invalidateView();
			owner.fullscreen.mHandler.post(this);
		}
	}
 }
}
