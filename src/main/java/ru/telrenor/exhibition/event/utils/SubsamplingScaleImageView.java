package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;

/**
 * Shows a local image file fitted into the view; pinch zooms (up to MAX_ZOOM times the fitted
 * size) and a drag pans. Big files are subsampled on decoding to at most MAX_SIDE pixels a side.
 */
public class SubsamplingScaleImageView extends View {

    private static final int MAX_SIDE = 2048;
    private static final float MAX_ZOOM = 5f;

    private Bitmap mBitmap;
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mFitted = false;
    private float mMinScale;
    private float mScale;
    private float mTransX;
    private float mTransY;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mTransX -= distanceX;
                mTransY -= distanceY;
                keepInside();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Decodes the file at this absolute path and shows it whole. A file that does not decode
     * leaves the view empty.
     */
    public void setImageFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        ImageLoader.decode(new File(path), bounds);
        int sample = 1;
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        mBitmap = ImageLoader.decode(new File(path), options);
        mFitted = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFitted = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (!mFitted) {
            mMinScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            mScale = mMinScale;
            keepInside();
            mFitted = true;
        }
        canvas.save();
        canvas.translate(mTransX, mTransY);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Scales by factor around the focus point, within the fitted size and MAX_ZOOM times it. */
    void zoom(float factor, float focusX, float focusY) {
        float scale = Math.max(mMinScale, Math.min(mScale * factor, mMinScale * MAX_ZOOM));
        mTransX = focusX - (focusX - mTransX) * scale / mScale;
        mTransY = focusY - (focusY - mTransY) * scale / mScale;
        mScale = scale;
        keepInside();
        invalidate();
    }

    /** Centers a side smaller than the view, and keeps a larger one covering the view. */
    private void keepInside() {
        mTransX = limit(mTransX, mBitmap.getWidth() * mScale, getWidth());
        mTransY = limit(mTransY, mBitmap.getHeight() * mScale, getHeight());
    }

    private static float limit(float trans, float content, float view) {
        if (content <= view) {
            return (view - content) / 2;
        }
        return Math.max(view - content, Math.min(0, trans));
    }
}
