/*
 * Maps each URL to a file in the app cache directory named after the URL's hashCode, without
 * creating the file.
 */
package com.bravetro.android.utils;

import android.content.Context;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File cacheFile(String url) {
        // URLs with equal hashes share one file, and negative hashes give names such as "-42".
        String fileName = String.valueOf(url.hashCode());
        return new File(cacheDir, fileName);
    }
}
