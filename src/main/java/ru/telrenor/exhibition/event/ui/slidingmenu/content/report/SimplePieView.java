package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round pie filled clockwise from the top to the given share of 100: 25 fills a quarter.
 */
public class SimplePieView extends View {

    private int mPercentage = 0;
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public SimplePieView(Context context) {
        this(context, null);
    }

    public SimplePieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackPaint.setColor(Color.rgb(221, 221, 221));
        mFillPaint.setColor(Color.rgb(76, 175, 80));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setPercentage(int percent) {
        mPercentage = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;
        mBounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        canvas.drawOval(mBounds, mBackPaint);
        canvas.drawArc(mBounds, -90, mPercentage * 360f / 100, true, mFillPaint);
    }
}
