/* Stand-in for the app's modified pull-to-refresh library (see PullToRefreshBase): a pullable ListView. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs) {
            @Override
            public void setOnScrollListener(OnScrollListener listener) {
                // Unlike a plain ListView, this wrapper stays set and forwards to the app's
                // listener.
                super.setOnScrollListener(keepScrollListener(listener));
            }
        };
    }
}
