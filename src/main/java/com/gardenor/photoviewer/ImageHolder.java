/*
 * Holds one ImageView reference, null until assigned.
 */
package com.gardenor.photoviewer;

import android.widget.ImageView;

class ImageHolder
{
    ImageView imageView;
}
