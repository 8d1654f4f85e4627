/*
 * Checks device certification and vendor status on a background thread, and posts a failure
 * runnable through the browser's handler if either check fails.
 */
package com.gardenor.photoviewer;

import com.gardenor.cwappcert.CWAppCert;

class CertCheckThread extends Thread {
   final CWBrowser browser;

   CertCheckThread(CWBrowser browser, String name) {
      super(name);
      this.browser = browser;
   }

   public void run() {
      if(!CWAppCert.isCertifiedDevice() || !ImageUtils.isVendorDevice()) {
         this.browser.mHandler.post(new CertFailRunnable(this));
      }

   }
}
