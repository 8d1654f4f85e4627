// Stand-in for the maker's device certification library (com.gardenor.cwappcert), which is
// not available off the vendor's device. It is a licence check and always refuses here.
package com.gardenor.cwappcert;

public class CWAppCert {
    public static boolean isCertifiedDevice() {
        return false;
    }
}
