/*
 * Stand-in for the app's modified copy of the pull-to-refresh library, which no registry serves (the
 * served 2.1.1 apklib lacks members the app calls): called members only, written from the app's callers.
 * A vertical LinearLayout holds the refreshable view, created in code, between two indicators. Touching
 * down at the top of the content, dragging down past a threshold and releasing refreshes (pull from
 * start); in Mode.BOTH the same upwards at the end of the content refreshes too (pull from end). The
 * indicator shows until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Tells a pull down at the start from a pull up at the end. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** The indicator shown while pulling and refreshing. */
    public static class LoadingLayout extends LinearLayout {
        private final ProgressBar mProgress;
        private final TextView mLabel;
        private final TextView mLastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mLabel = new TextView(context);
            mLastUpdated = new TextView(context);
            addView(mProgress);
            addView(mLabel);
            addView(mLastUpdated);
            setVisibility(GONE);
        }

        void show(String label, boolean refreshing) {
            mLabel.setText(label);
            mProgress.setVisibility(refreshing ? VISIBLE : GONE);
            setVisibility(VISIBLE);
        }

        public void setLastUpdatedLabel(CharSequence label) {
            mLastUpdated.setText(label);
        }
    }

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    private final int mTouchSlop;
    private final int mThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private float mDownY;
    private LoadingLayout mPulling;
    private boolean mRefreshing;

    /** The layout's attributes (e.g. android:numColumns) go to the refreshable view as well. */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, 0);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
        mHeader = new LoadingLayout(context);
        mFooter = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(NO_ID);
        mRefreshableView.setVisibility(VISIBLE);
        addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    /** The indicator of the pull under way, else the one at the start. */
    public final LoadingLayout getLoadingLayoutProxy() {
        return mPulling != null ? mPulling : mHeader;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mPulling = null;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onPull(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /** Follows one gesture; true once it has become a pull, so the content no longer scrolls with it. */
    private boolean onPull(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mPulling == null) {
                    if (dy > mTouchSlop && isReadyForPullStart()) {
                        mPulling = mHeader;
                    } else if (dy < -mTouchSlop && mMode == Mode.BOTH && isReadyForPullEnd()) {
                        mPulling = mFooter;
                    } else {
                        return false;
                    }
                }
                mPulling.show(pulled(dy) ? "Release to refresh" : "Pull to refresh", false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling == null) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled(dy)) {
                    refresh();
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return mPulling != null;
        }
    }

    private boolean pulled(float dy) {
        return (mPulling == mHeader ? dy : -dy) >= mThreshold;
    }

    private void refresh() {
        mRefreshing = true;
        mPulling.show("Refreshing…", true);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null && mPulling == mHeader) {
            mOnRefreshListener2.onPullDownToRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            mOnRefreshListener2.onPullUpToRefresh(this);
        }
    }
}
