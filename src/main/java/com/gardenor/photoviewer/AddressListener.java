/*
 * Callback through which a resolved address string is delivered.
 */
package com.gardenor.photoviewer;

/**
 * Receives the address line found by ReverseGeocodeTask, an empty string when none was found.
 */
interface AddressListener {
    void onAddressResolved(String address);
}
