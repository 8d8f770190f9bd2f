package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Starts the crop screen of the android-crop library for an image. The result comes back to the
 * fragment's onActivityResult with request code 6709, and the cropped file's Uri is in the
 * "output" extra.
 */
public class Crop {

    public static final int REQUEST_CROP = com.soundcloud.android.crop.Crop.REQUEST_CROP;

    private final Uri source;
    private Uri output;
    private int maxWidth;
    private int maxHeight;

    public Crop(Uri source) {
        this.source = source;
    }

    /** The file the cropped image is written to */
    public Crop output(Uri output) {
        this.output = output;
        return this;
    }

    /** The cropped image is scaled down to fit within these sizes */
    public Crop withMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public void start(Context context, Fragment fragment) {
        com.soundcloud.android.crop.Crop.of(source, output).withMaxSize(maxWidth, maxHeight).start(context, fragment);
    }
}
