package com.bravetro.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets the map behind the main screen and loads map and flag images from their URLs. Downloads
 * are kept in FileCache, so each URL is fetched once.
 */
public class MapBackground {
    private static final String TAG = "MapBackground";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final FileCache fileCache;

    public MapBackground(Activity activity) {
        this.activity = activity;
        this.fileCache = new FileCache(activity);
    }

    public void setMapResource(int drawableRes) {
        activity.getWindow().setBackgroundDrawableResource(drawableRes);
    }

    /**
     * Loads on a background thread and sets the bitmap on the UI thread. A failed download leaves
     * the image view unchanged.
     */
    public void loadImage(final String url, final ImageView imageView) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                if (bitmap == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url) {
        File file = fileCache.cacheFile(url);
        if (!file.exists()) {
            try {
                download(url, file);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't load image " + url, e);
                file.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static void download(String url, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            HttpFetcher.fetch(url, out);
        } finally {
            out.close();
        }
    }
}
