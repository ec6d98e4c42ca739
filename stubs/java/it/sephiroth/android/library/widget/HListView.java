/*
 * Stand-in for HListView (it.sephiroth.android.library.widget), which no registry serves: a small
 * working horizontal list with adapter rows, item clicks and scroll calls. It does not recycle rows.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
