/*
 * Holds the views of one list row so the row can be reused. toString returns the label's text, so
 * label must be set before it is called.
 */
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
	ImageView onesDigitView;
	ImageView tensDigitView;
	ImageView hundredsDigitView;

	@Override
	public String toString() {
		return label.getText().toString();
	}

}
