/*
 * Stand-in for HListView (it.sephiroth.android.library.widget), which no registry serves: a small
 * working horizontal list with adapter rows, item clicks and scroll calls. It does not recycle rows.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final LinearLayout row;
    private ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFillViewport(true);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fillRow();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The row view at position, as the adapter made it. */
    public View getItemView(int position) {
        return row.getChildAt(position);
    }

    private void fillRow() {
        row.removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            final int position = i;
            // Each row is built anew with a null convertView on every data change, while the real
            // list hands recycled rows back to getView.
            final View child = adapter.getView(i, null, row);
            // This click listener replaces any that the adapter set on the row view, which the
            // real list leaves alone.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(child, position, adapter.getItemId(position));
                }
            });
            row.addView(child);
        }
        reportScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    /** Tells the scroll listener which rows stand in the visible width. */
    private void reportScroll() {
        if (onScrollListener == null) return;
        int first = 0, visible = 0, left = getScrollX(), right = left + getWidth();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getRight() <= left) first = i + 1;
            else if (child.getLeft() < right) visible++;
        }
        // Only onScroll is ever called: onScrollStateChanged never fires here, unlike the real
        // list, which reports idle, touch and fling states.
        onScrollListener.onScroll(this, Math.min(first, getCount()), visible, getCount());
    }
}
