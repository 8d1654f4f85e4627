/*
 * Shows a resolved address in a detail view that is held only weakly, so the view can still be
 * collected. Once the view is gone, results are dropped.
 */
package com.gardenor.photoviewer;

import android.view.View;

import java.lang.ref.WeakReference;

class WeakTextListener implements AddressListener
{
	WeakReference viewRef;		
	
	public WeakTextListener (WeakReference viewRef)
	{
		this.viewRef = viewRef;
	}
	
	@Override
	public void onAddressResolved (String address) 
	{
		View view = (View)viewRef.get();
		if (view != null) {
            // An empty address hides the location layout instead of showing blank text.
            if(!address.equals("")) {
                DetailInfoPopup.setText(view, address, R.id.detail_location);
            } else {            	
            	 DetailInfoPopup.hideView(view, R.id.layout_loc);
            }
        }
	}
}
