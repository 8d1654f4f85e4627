package com.gardenor.photoviewer;

import android.widget.ImageView;
import android.widget.TextView;

class ListItemViews {
	TextView label;
	ImageView leftIcon;
	ImageView rightIcon;
	ImageView topIcon;
	ImageView bottomIcon;
	ImageView topLeftIcon;
	ImageView topRightIcon;
	ImageView bottomLeftIcon;
	ImageView bottomRightIcon;

	/**
	 * Returns the label text, so label must be set first.
	 */
	@Override
	public String toString() {
		return label.getText().toString();
	}

}
