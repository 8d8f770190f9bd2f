package ru.telrenor.exhibition.event;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own framework code. Robolectric's built-in shadow fakes the tabs and finds
 * the tab strip only through an activity, so a tab host that a fragment builds in onCreateView (the
 * programme and report screens) would have none.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** The tab specs too: the built-in shadow keeps their indicator and content to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }
}
