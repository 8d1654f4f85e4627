/*
 * Caches one photo row's id and its title, path and thumbnail views.
 */
package com.gardenor.photoviewer;

import android.widget.ImageView;
import android.widget.TextView;

class PhotoViewHolder {
	long id;
	TextView titleView;
	TextView pathView;
	ImageView thumbView;
}
