/*
 * Stand-in for HListView (it.sephiroth.android.library.widget), which no registry serves: a small
 * working horizontal list with adapter rows, item clicks and scroll calls. It does not recycle rows.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    OnItemClickListener onItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Calls the item click listener as a tap on the row at position does. */
    public boolean performItemClick(View view, int position, long id) {
        // This only calls the listener, while the real performItemClick also plays the click sound
        // and sends an accessibility event.
        if (onItemClickListener == null) return false;
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);
}
