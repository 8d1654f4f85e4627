/*
 * Applies detected faces to the crop view. Each face gets a highlight, or a default highlight is
 * made when no face was found.
 */
package com.gardenor.photoviewer;

import android.widget.Toast;

class SelectionUpdateRunnable implements Runnable {
	final FaceCropTask task;

	SelectionUpdateRunnable(FaceCropTask faceCropTask) {
		task = faceCropTask;
	}

	@Override
	public void run() {

		// A pick is awaited only when there are two or more faces. When exactly one highlight
		// exists, it gets focus. A help toast is shown only when there are several faces.
		task.owner.waitForPick = task.faceCount > 1;

		if (task.faceCount > 0) {
			for (int i = 0; i < task.faceCount; i++) {
				task.addFaceHighlight(task.faces[i]);
			}
		}
		else {
			task.makeDefault();
		}
		task.owner.cropImageView.invalidate();
		if (task.owner.cropImageView.highlights.size() == 1) {
			task.owner.highlightView = (HighlightView) task.owner.cropImageView.highlights.get(0);
			task.owner.highlightView.setFocus(true);
		}

		if (task.faceCount > 1) {
			Toast.makeText( task.owner, R.string.multiface_crop_help, Toast.LENGTH_SHORT ).show();
		}
	}
}
