package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;

/**
 * The subsampling-scale-image-view library's pannable, zoomable view of a large image, shown from
 * a local file.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageFile(String absolutePath) {
        setImage(ImageSource.uri(absolutePath));
    }
}
