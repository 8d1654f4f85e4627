/*
 * Callback pair: one signal that data changed, one that it was reset.
 */
package com.gardenor.photoviewer;

public interface DataChangeListener {
	public void onChanged();

	public void onReset();

}
