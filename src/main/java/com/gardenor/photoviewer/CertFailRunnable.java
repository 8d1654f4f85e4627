/*
 * Built around a CertCheckThread and reaches the browser only through that thread's browser field.
 * It keeps no browser reference of its own.
 */
package com.gardenor.photoviewer;

import android.widget.Toast;

class CertFailRunnable implements Runnable {
   final CertCheckThread thread;

   CertFailRunnable(CertCheckThread thread) {
      this.thread = thread;
   }

   /**
    * Runs on the browser's handler, so it may touch the UI: tells the user the device is not
    * certified and closes the browser.
    */
   public void run() {
      // The toast uses the browser as its context and is shown before finish, so the message stays
      // on screen after the activity closes.
      String s = this.thread.browser.getResources().getString(
            R.string.m_invlid_appcert_string);
      Toast.makeText(this.thread.browser, s, Toast.LENGTH_LONG).show();
      this.thread.browser.finish();
   }
}
