/*
 * Changes a view's layout height on each animation frame by interpolating between the two heights
 * and requesting a new layout.
 */
package com.quamedor.onedollar.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from startHeight to targetHeight (in pixels).
 */
public class ResizeAnimation extends Animation {
    private View mView;
    private int mTargetHeight;
    private int mStartHeight;

    public ResizeAnimation(View view, int targetHeight, int startHeight) {
        mView = view;
        mTargetHeight = targetHeight;
        mStartHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend cut to int: from 200 to 500 at time 0.5 the height is 350. requestLayout
        // is needed because setting the height alone does not remeasure the view.
        mView.getLayoutParams().height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
