/*
 * Turns one latitude and longitude pair into an address string off the UI thread, then hands it to
 * the AddressListener on the UI thread through onPostExecute. reverseGeocode asks the Geocoder for
 * at most one address. Any I/O or runtime failure is logged, and the result is then an empty
 * string, never null.
 */
package com.gardenor.photoviewer;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

public class ReverseGeocodeTask extends AsyncTask {
    private Geocoder geocoder;
    private float latitude;
    private float longitude;
    private AddressListener listener;

    public ReverseGeocodeTask(Geocoder geocoder, float[] location,
            AddressListener listener) {
        this.geocoder = geocoder;
        // location[0] is read as latitude and location[1] as longitude, so the array needs at
        // least two entries.
        this.latitude = location[0];
        this.longitude = location[1];

        this.listener = listener;
    }

    protected String reverseGeocode(Void... params)
    {
        String addressString = "";
        List<Address> addrList;
        try {
            addrList = geocoder.getFromLocation(this.latitude, this.longitude, 1);
            StringBuilder sb = new StringBuilder();
            for(Address addr : addrList)
            {
                // Only the last address line of each result is used, the one at
                // getMaxAddressLineIndex.
                int idx = addr.getMaxAddressLineIndex();
                sb.append(addr.getAddressLine(idx));
            }
            // Set only after the loop completes, so an exception at any point leaves the empty
            // string.
            addressString = sb.toString();
        } catch (IOException e) {
            PhotoLog.errorWithException("ReverseGeocoder", "doInBackground(): Geocoder exception - ", e);
        } catch (RuntimeException e) {
            PhotoLog.errorWithException("ReverseGeocoder", "doInBackground(): Geocoder exception - ", e);
        }

        return addressString;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires the array given to execute to be a Void[] or null at runtime.
        return reverseGeocode((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    protected void notifyResult(String address)
    {
        this.listener.onAddressResolved(address);
    }
}
