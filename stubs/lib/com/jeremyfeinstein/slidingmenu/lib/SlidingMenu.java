/*
 * Lays the menu at the left, as wide as its set width capped by the view's width, or else the
 * view's width less the behind offset, and lays the content shifted right by that width while the
 * menu shows. Showing or hiding flips the menu's visibility and asks for a new layout at once.
 * With width 1080 and offset 200, the menu is 880 wide and the shown content starts at x 880.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu (not served by any registry here): only the
 * members this app calls. It holds the content ("above") and the menu ("behind") side by side:
 * the menu lies under the left part of the screen and the content moves right to show it. It
 * does not animate, so the scroll scale and fade degree are only kept.
 */
public class SlidingMenu extends ViewGroup {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View mAbove;
    private View mBehind;
    private boolean mMenuShowing = false;
    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset = 0;
    private int mBehindWidth = 0;
    private int mShadowWidth = 0;
    private Drawable mShadowDrawable;
    private float mBehindScrollScale = 0.33f;
    private float mFadeDegree = 0.33f;
    private float mDownX = -1;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        if (mAbove != null) removeView(mAbove);
        mAbove = view;
        addView(mAbove);
    }

    public void setMenu(View view) {
        if (mBehind != null) removeView(mBehind);
        mBehind = view;
        addView(mBehind, 0);
        mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /**
     * Any value is kept here without a check, unlike the library, which throws
     * IllegalStateException for a mode other than margin, full-screen or none.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        mBehindWidth = 0;
        requestLayout();
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    public void toggle() {
        setMenuShowing(!mMenuShowing);
    }

    private void setMenuShowing(boolean showing) {
        mMenuShowing = showing;
        if (mBehind != null) mBehind.setVisibility(showing ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
    }

    private int behindWidth(int width) {
        return mBehindWidth > 0 ? Math.min(mBehindWidth, width) : Math.max(0, width - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mAbove != null) mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        if (mBehind != null) mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int shift = mMenuShowing ? behindWidth(width) : 0;
        if (mBehind != null) mBehind.layout(0, 0, behindWidth(width), b - t);
        if (mAbove != null) mAbove.layout(shift, 0, shift + width, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mAbove != null) {
            int left = mAbove.getLeft();
            if (mShadowDrawable != null && mShadowWidth > 0) {
                mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
                mShadowDrawable.draw(canvas);
            }
        }
    }

    /**
     * A horizontal swipe opens or closes the menu: from the left edge in margin mode, from
     * anywhere in full-screen mode, never in TOUCHMODE_NONE or when sliding is disabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || mTouchModeAbove == TOUCHMODE_NONE) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean inMargin = ev.getX() < getWidth() / 10 + (mAbove != null ? mAbove.getLeft() : 0);
                mDownX = (mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN || inMargin) ? ev.getX() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDownX >= 0 && Math.abs(ev.getX() - mDownX) > getWidth() / 8;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mDownX >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE)) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 8) {
                setMenuShowing(dx > 0);
                mDownX = -1;
            }
            return true;
        }
        return mDownX >= 0;
    }
}
