package com.gardenor.photoviewer;

import android.content.Context;
import android.net.Uri;

final class ShowUriDialogRunnable implements Runnable {    
    final Context context;
    final Uri uri;
    
    ShowUriDialogRunnable(Context context1, Uri uri1) {
        context = context1;
        uri = uri1;
    }
    
    /**
     * The popup is kept in the static ImageUtils.detailPopup before being shown.
     */
    @Override
    public void run() {
        ImageUtils.detailPopup = (new DetailInfoPopup(context, uri));
        ImageUtils.detailPopup.show();
    }
}
