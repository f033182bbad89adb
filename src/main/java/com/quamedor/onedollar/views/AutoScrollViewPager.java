/*
 * Pages a ViewPager automatically with a Handler: startAutoScroll posts mScrollRunnable, which
 * advances one page and reposts itself every mInterval milliseconds until stopAutoScroll removes
 * it. A touch stops this chain and lifting the finger restarts it, but only when the touch itself
 * stopped it. Detaching from the window drops any pending post.
 */
package com.quamedor.onedollar.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page every interval once startAutoScroll is called. With
 * cycle on, the last page is followed by the first; otherwise scrolling stops at the last page.
 */
public class AutoScrollViewPager extends ViewPager {
    private Handler mHandler = new Handler();
    private long mInterval = 1500;
    private boolean mCycle = true;
    private boolean mStopScrollWhenTouch = true;
    private boolean mAutoScroll;
    private boolean mStoppedByTouch;

    /**
     * With fewer than two pages nothing moves, but the runnable keeps reposting, so paging begins
     * once the adapter has more pages.
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                if (next < count) {
                    setCurrentItem(next, true);
                } else if (mCycle) {
                    setCurrentItem(0, true);
                } else {
                    // Returning here skips the repost at the end of run, so the chain ends at the
                    // last page.
                    stopAutoScroll();
                    return;
                }
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Removing first keeps a second start from running two chains, which would change the page
        // twice per interval.
        mHandler.removeCallbacks(mScrollRunnable);
        mHandler.postDelayed(mScrollRunnable, mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mHandler.removeCallbacks(mScrollRunnable);
    }

    public void setInterval(long interval) {
        // Takes effect from the next post; a post already queued keeps its old delay.
        mInterval = interval;
    }

    public void setCycle(boolean cycle) {
        mCycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        mStopScrollWhenTouch = stopScrollWhenTouch;
    }

    /**
     * A touch pauses the auto scroll; lifting the finger starts it again.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mStopScrollWhenTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && mAutoScroll) {
                // Records that the touch, not the caller, stopped scrolling, so lifting the finger
                // restarts scrolling only in that case.
                mStoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mStoppedByTouch) {
                mStoppedByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mScrollRunnable);
        super.onDetachedFromWindow();
    }
}
