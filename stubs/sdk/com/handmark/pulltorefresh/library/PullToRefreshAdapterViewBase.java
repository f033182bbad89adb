/*
 * Stand-in for the app's modified pull-to-refresh library (see PullToRefreshBase): a list or grid that
 * can be pulled at its first and last rows. It also reports when the list comes to rest with its last
 * item shown (OnLastItemVisibleListener), and which way the list set with setListView scrolls once it
 * has moved past the scroll threshold (IStateScroll). A scroll listener the app sets on the refreshable
 * view is kept and still called.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {

    public interface IStateScroll {
        /** The content moves up: the list scrolls on towards its end. */
        void onScrollUp();

        /** The content moves down: the list scrolls back towards its start. */
        void onScrollDown();
    }

    private AbsListView.OnScrollListener mOnScrollListener;
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private IStateScroll mStateScroll;
    private AbsListView mListView;
    private int mScrollThreshold;
    private boolean mLastItemVisible;
    private int mLastFirstItem;
    private int mLastTop;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().setOnScrollListener(this);
    }

    /** The refreshable view's setOnScrollListener passes its listener through here and sets the result. */
    protected final AbsListView.OnScrollListener keepScrollListener(AbsListView.OnScrollListener listener) {
        if (listener != this) {
            mOnScrollListener = listener;
        }
        return this;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public void setIStateScroll(IStateScroll stateScroll) {
        mStateScroll = stateScroll;
    }

    public void setListView(AbsListView listView) {
        mListView = listView;
    }

    /** In pixels: the least scroll within one row that reports a direction. */
    public void setScrollThreshold(int scrollThreshold) {
        mScrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (mStateScroll != null && view == mListView && view.getChildCount() > 0) {
            int top = view.getChildAt(0).getTop();
            if (firstVisibleItem != mLastFirstItem) {
                onDirection(firstVisibleItem > mLastFirstItem);
                mLastFirstItem = firstVisibleItem;
                mLastTop = top;
            } else if (Math.abs(mLastTop - top) > mScrollThreshold) {
                onDirection(top < mLastTop);
                mLastTop = top;
            }
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void onDirection(boolean up) {
        if (up) {
            mStateScroll.onScrollUp();
        } else {
            mStateScroll.onScrollDown();
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        View first = list.getChildAt(0);
        return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T list = getRefreshableView();
        View last = list.getChildAt(list.getChildCount() - 1);
        return last == null || (list.getLastVisiblePosition() == list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom());
    }
}
