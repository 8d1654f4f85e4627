/*
 * Turns storage broadcasts into calls to the service's updateMediaState. Its two flags are (true,
 * false) on unmount or eject, (false, true) when the scanner starts and (false, false) when the
 * scanner finishes.
 */
package com.gardenor.photoviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaStateReceiver extends BroadcastReceiver {
	final CWPhotoAppWidgetService service;

	MediaStateReceiver(CWPhotoAppWidgetService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// A mount makes no call, and any action not listed here is ignored as well.
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
			; // nothing to update on mount
		else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
			service.updateMediaState(true, false);
		else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
			service.updateMediaState(false, true);
		else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
			service.updateMediaState(false, false);
		else if (action.equals(Intent.ACTION_MEDIA_EJECT))
			service.updateMediaState(true, false);
	}
}
