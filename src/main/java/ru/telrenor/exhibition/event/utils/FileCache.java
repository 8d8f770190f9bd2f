package ru.telrenor.exhibition.event.utils;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded pictures in the app's cache directory, one per URL.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The file for this URL, named after its hash. It may not exist yet.
     */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
