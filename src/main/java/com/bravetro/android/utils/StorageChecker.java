package com.bravetro.android.utils;

import android.os.Environment;

public class StorageChecker {

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is not writable.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
