package org.bridarix.android.app;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric: the built-in shadow keeps tabs apart from the
 * TabWidget, so FragmentTabHost's getTabWidget() gives null there.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Keeps TabSpec's own indicator and content too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
