/* Stand-in for the app's modified pull-to-refresh library (see PullToRefreshBase): a pullable GridView. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridView(context, attrs) {
            @Override
            public void setOnScrollListener(OnScrollListener listener) {
                // Unlike a plain GridView, this wrapper stays set and forwards to the app's
                // listener.
                super.setOnScrollListener(keepScrollListener(listener));
            }
        };
    }
}
