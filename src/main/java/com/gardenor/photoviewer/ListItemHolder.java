/*
 * Caches one list row's title and thumbnail views; its text form is the title.
 */
package com.gardenor.photoviewer;

import android.widget.ImageView;
import android.widget.TextView;

class ListItemHolder {		
    TextView titleView;
    ImageView thumbView;
    
    public String toString() {
    	return titleView.getText().toString();
    }
}
