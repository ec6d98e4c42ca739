/*
 * Stand-in for AutoScrollViewPager (cn.trinea), which no registry serves: a ViewPager that moves to
 * the next page every setInterval milliseconds between startAutoScroll and stopAutoScroll.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Touching the pager does not pause scrolling in this stub, unlike the library, which by default
 * stops auto scroll when a touch starts and starts it again when the touch ends.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 1500;
    private boolean autoScroll;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll) return;
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 0) setCurrentItem((getCurrentItem() + 1) % count, true);
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        removeCallbacks(next);
        autoScroll = true;
        postDelayed(next, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(next);
    }
}
