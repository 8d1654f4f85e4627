/*
 * Static helpers that log under one fixed tag, prefixing each message with the caller's tag and "
 * :: ". warn, error and debug use Log.w, Log.e and Log.d, optionally with a throwable.
 */
package com.gardenor.photoviewer;

import android.util.Log;

public class PhotoLog {
   public static void warnWithException(String tag, String content, Throwable tr) {
      Log.w("CWPhotoViewer", tag + " :: " + content, tr);
   }

   public static void warn(String tag, String content) {
      Log.w("CWPhotoViewer", tag + " :: " + content);
   }

   public static void errorWithException(String tag, String content, Throwable tr) {
      Log.e("CWPhotoViewer", tag + " :: " + content, tr);
   }
   
   public static void debug(String tag, String content) {
      Log.d("CWPhotoViewer", tag + " :: " + content);
   }

   public static void error(String tag, String content) {
      Log.e("CWPhotoViewer", tag + " :: " + content);
   }
}
