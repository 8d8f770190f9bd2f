package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads pictures by URL into ImageViews in the background. Decoded pictures are kept in memory,
 * downloaded files in FileCache. The view shows the placeholder until its picture arrives; the
 * picture is set only if the view's tag still equals the URL, since list rows are reused.
 */
public class ImageLoader {

    private FileCache fileCache;
    private LruCache<String, Bitmap> memoryCache;
    /** Pictures are decoded down to about this many pixels on their shorter side. */
    private int requiredSize = 128;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void setRequiredSize(int size) {
        requiredSize = size;
    }

    public void DisplayImage(String url, int placeholderResId, ImageView imageView) {
        DisplayImage(url, placeholderResId, imageView, null);
    }

    /**
     * scaleType, if not null, is applied together with the loaded picture. A null or unusable url
     * leaves the placeholder.
     */
    public void DisplayImage(String url, int placeholderResId, ImageView imageView, ImageView.ScaleType scaleType) {
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null) {
            showBitmap(bitmap, imageView, scaleType);
            return;
        }
        imageView.setImageResource(placeholderResId);
        if (url != null) {
            new LoadTask(url, imageView, scaleType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showBitmap(Bitmap bitmap, ImageView imageView, ImageView.ScaleType scaleType) {
        if (scaleType != null) {
            imageView.setScaleType(scaleType);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The cached file, downloaded first when absent. Null if the download or decoding fails.
     */
    private Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        Bitmap bitmap = decodeFile(f);
        if (bitmap != null) {
            return bitmap;
        }
        File tmp = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // Written aside and renamed, so a parallel load of the same url never reads half a file.
            tmp = File.createTempFile("img", ".tmp", f.getParentFile());
            OutputStream os = new FileOutputStream(tmp);
            try {
                Utils.CopyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
            return decodeFile(f);
        } catch (Throwable ex) {
            Log.e("SBE/ImageLoader", "Failed to load " + url + ": " + ex);
            if (tmp != null) {
                tmp.delete();
            }
            return null;
        }
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps both sides at least
     * requiredSize. Null for a missing or undecodable file.
     */
    private Bitmap decodeFile(File f) {
        if (!f.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(f, bounds);
        int scale = 1;
        while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return decode(f, options);
    }

    /**
     * BitmapFactory.decodeStream on a stream of our own; null when the file cannot be read.
     */
    static Bitmap decode(File f, BitmapFactory.Options options) {
        try {
            InputStream is = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        String url;
        ImageView imageView;
        ImageView.ScaleType scaleType;

        LoadTask(String url, ImageView imageView, ImageView.ScaleType scaleType) {
            this.url = url;
            this.imageView = imageView;
            this.scaleType = scaleType;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = getBitmap(url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && url.equals(imageView.getTag())) {
                showBitmap(bitmap, imageView, scaleType);
            }
        }
    }
}
