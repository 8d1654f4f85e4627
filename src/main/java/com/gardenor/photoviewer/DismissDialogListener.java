/*
 * Dismisses the dialog it is attached to for any button, because the click handler ignores the
 * button index.
 */
package com.gardenor.photoviewer;

import android.content.DialogInterface;

class DismissDialogListener implements android.content.DialogInterface.OnClickListener {
	final DetailInfoPopup popup;

	DismissDialogListener(DetailInfoPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
