/*
 * Keeps a process-wide stack of content fragments, shows only the top one in content_frame, and
 * rebuilds the top bar from that fragment each time the top changes. The push, replace,
 * replace-all and step-back methods edit the stack and then call showCurrentContent, which swaps
 * the fragment in and calls setContentTop. The activity also tracks whether it is in the
 * foreground and registers itself with the application as the current activity in onCreate and
 * onResume. A screen that gives no title gets one from a static mItemName resource id, found by
 * reflection.
 */
package ru.telrenor.exhibition.event.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.mea.gpr2017.R;

/**
 * Sliding menu activity with a stack of content screens shown one at a time in content_frame,
 * and a top bar (title, right slot, context menu) filled from the screen on top.
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity implements ForegroundCheckInterface {

    /**
     * Set in onCreate, so none of the stack methods may run before it.
     */
    protected FragmentManager mFragmentManager;
    /**
     * This class only reads it: while true, taps on the context-menu button are ignored.
     */
    protected boolean mIsLocked = false;
    private boolean mIsForeground = false;

    /**
     * Static, so the screens survive the activity's re-creation; a fresh start empties it.
     */
    private static final ArrayList<Fragment> mContentStack = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start clears the stack. On re-creation from saved state the earlier
        // fragments stay in it.
        if (savedInstanceState == null) {
            mContentStack.clear();
        }
        mFragmentManager = getSupportFragmentManager();
        EventApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        // Registered again on every resume, so it becomes current again after another activity has
        // taken that place.
        EventApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    public void onDestroy() {
        EventApplication.getInstance().clearActivityIfCurrent(this);
        // Only a finishing activity empties the shared stack. A destroy for re-creation keeps it
        // for the next instance.
        if (isFinishing()) {
            mContentStack.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean isForeground() {
        return mIsForeground;
    }

    public Fragment getCurrentFragment() {
        // Null on an empty stack.
        return mContentStack.isEmpty() ? null : mContentStack.get(mContentStack.size() - 1);
    }

    /**
     * True when no screen lies below the current one.
     */
    public boolean isBackStackEmpty() {
        // With zero or one screens there is nothing to step back to, so makeContentStepBack leaves
        // the stack alone.
        return mContentStack.size() <= 1;
    }

    public void putContentOnTop(Fragment fragment) {
        mContentStack.add(fragment);
        showCurrentContent();
    }

    public void replaceContentOnTop(Fragment fragment) {
        // On an empty stack this simply pushes.
        if (!mContentStack.isEmpty()) {
            mContentStack.remove(mContentStack.size() - 1);
        }
        putContentOnTop(fragment);
    }

    public void replaceAllContent(Fragment fragment) {
        mContentStack.clear();
        putContentOnTop(fragment);
        // Also tells the sliding menu to show the content view.
        showContent();
    }

    /**
     * Pops the current screen, unless it is a BackButtonHandler that holds the step back until the
     * user agrees.
     */
    public void makeContentStepBack() {
        // Wrapped in a Runnable so a BackButtonHandler can run it later, after the user agrees. It
        // checks the stack size again at that moment.
        Runnable stepBack = new Runnable() {
            @Override
            public void run() {
                if (!isBackStackEmpty()) {
                    mContentStack.remove(mContentStack.size() - 1);
                    showCurrentContent();
                }
            }
        };
        Fragment current = getCurrentFragment();
        if (current instanceof BackButtonHandler && !((BackButtonHandler) current).allowBackPressed()) {
            ((BackButtonHandler) current).onBackPressed(stepBack);
        } else {
            stepBack.run();
        }
    }

    /**
     * Callers reach it only after a push or while at least one screen remains, so the fragment
     * passed to replace is not null.
     */
    private void showCurrentContent() {
        Fragment fragment = getCurrentFragment();
        // commitAllowingStateLoss lets the swap go ahead even after the activity state is saved,
        // for example while it is paused. Such a change can be lost if that state is later
        // restored.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        setContentTop(fragment, false);
    }

    /**
     * Fills the top bar for the given screen: its title, its view in the right slot and its
     * context menu.
     */
    protected void setContentTop(final Fragment fragment, boolean animate) {
        // A screen that is not a BaseItemFragment gets the default title, an empty right slot and
        // no context menu.
        final BaseItemFragment item = fragment instanceof BaseItemFragment ? (BaseItemFragment) fragment : null;

        String title = item != null ? item.getHeaderTitle(this) : null;
        ((TextView) findViewById(R.id.content_title)).setText(title != null ? title : defaultTitle(fragment));

        ViewGroup rightSlot = (ViewGroup) findViewById(R.id.top_right_custom_container);
        // Emptied on every change, so the previous screen's view does not stay.
        rightSlot.removeAllViews();
        View rightView = item != null ? item.getTopRightView(this) : null;
        if (rightView != null) {
            rightSlot.addView(rightView);
        }

        final ViewGroup contextItems = (ViewGroup) findViewById(R.id.top_context_menu_container);
        final ImageView contextButton = (ImageView) findViewById(R.id.top_context_menu_button);
        contextItems.removeAllViews();
        // The menu list starts hidden after each change of screen, even when the new screen has a
        // menu.
        contextItems.setVisibility(View.GONE);
        contextButton.setVisibility(item != null && item.hasContextMenu() ? View.VISIBLE : View.GONE);
        if (item == null || !item.hasContextMenu()) {
            return;
        }
        // Each record becomes an inflated text entry. A tap hides the list and passes the record's
        // title resource id back to this same fragment.
        for (final BaseItemFragment.MenuRecord record : item.getContextItems()) {
            TextView entry = (TextView) getLayoutInflater().inflate(R.layout.top_context_menu_item, contextItems, false);
            entry.setText(record.titleResId);
            entry.setCompoundDrawablesWithIntrinsicBounds(record.iconResId, 0, 0, 0);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextItems.setVisibility(View.GONE);
                    item.handleContextMenuClick(record.titleResId);
                }
            });
            contextItems.addView(entry);
        }
        contextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLocked) return;
                contextItems.setVisibility(contextItems.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * The title named by the screen class's static mItemName, or none.
     */
    private String defaultTitle(Fragment fragment) {
        // Walks from the fragment's class up to, but not including, Fragment, and the first class
        // that yields a title wins. Example: B extends A and only A declares mItemName, so B's
        // lookup throws and A's value is returned.
        for (Class<?> c = fragment.getClass(); c != null && c != Fragment.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("mItemName");
                field.setAccessible(true);
                // get(null) reads a static field. A non-static field, a non-Integer value or an
                // unknown resource id throws, and the search moves up to the superclass.
                return getString((Integer) field.get(null));
            } catch (Exception e) {
                // look in the superclass
            }
        }
        // An empty title when no class in the chain gives a usable mItemName.
        return "";
    }
}
