/*
 * Holds one list row's label and thumbnail; toString gives the label text.
 */
package com.gardenor.photoviewer;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {
	TextView label;
	ImageView thumbnail;
	
	@Override
	public String toString() {
		return label.getText().toString();
	}
}
