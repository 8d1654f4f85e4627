// Stand-in for the vendor framework's storage calls on android.os.Environment
// (getSdcardStorageDirectory, getNandStorageDirectory, getStorageState), which the stock
// framework lacks. Internal (NAND) storage is /mnt/sdcard, the SD card a folder inside it.
package com.gardenor.os;

import java.io.File;

public class Environment {
    public static final String MEDIA_REMOVED = android.os.Environment.MEDIA_REMOVED;
    public static final String MEDIA_UNMOUNTED = android.os.Environment.MEDIA_UNMOUNTED;
    public static final String MEDIA_MOUNTED = android.os.Environment.MEDIA_MOUNTED;
    public static final String MEDIA_SHARED = android.os.Environment.MEDIA_SHARED;
    public static final String MEDIA_BAD_REMOVAL = android.os.Environment.MEDIA_BAD_REMOVAL;

    public static File getNandStorageDirectory() {
        return new File("/mnt/sdcard");
    }

    public static File getSdcardStorageDirectory() {
        return new File("/mnt/sdcard/external_sd");
    }

    public static String getStorageState(String path) {
        return new File(path).isDirectory() ? MEDIA_MOUNTED : MEDIA_REMOVED;
    }
}
