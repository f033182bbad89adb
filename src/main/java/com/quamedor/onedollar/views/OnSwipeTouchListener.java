/*
 * Turns touches into swipe callbacks: onTouch feeds every event to a GestureDetector, whose
 * GestureListener checks each fling's distance and speed and then calls one of the overridable
 * onSwipe methods, or onSingleTap for a tap. The centre point and the bottom-strip flag given at
 * construction decide the side value passed along.
 */
package com.quamedor.onedollar.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports flings as swipes left, right, up (top) or down (bottom), with the
 * fling velocity along its axis and the side of the centre (centreX, centreY) the swipe started
 * on: 0 left, 1 right, 2 top, 3 bottom. A horizontal swipe reports top or bottom, a vertical one
 * left or right. A listener made for the bottom strip always reports side 3. A tap without a
 * fling calls onSingleTap.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels along the dominant axis; SWIPE_VELOCITY_THRESHOLD is the minimum
     * speed in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 50;
    private static final int SWIPE_VELOCITY_THRESHOLD = 50;

    private final GestureDetector mGestureDetector;
    private final float mCentreX;
    private final float mCentreY;
    private final boolean mBottomStrip;

    public OnSwipeTouchListener(Context context, float centreX, float centreY, boolean bottomStrip) {
        mCentreX = centreX;
        mCentreY = centreY;
        mBottomStrip = bottomStrip;
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight(float velocity, int swipeSide) {
    }

    public void onSwipeLeft(float velocity, int swipeSide) {
    }

    public void onSwipeTop(float velocity, int swipeSide) {
    }

    public void onSwipeBottom(float velocity, int swipeSide) {
    }

    public void onSingleTap() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch report it as handled, so the view
            // keeps receiving the rest of the gesture and flings can be detected.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without the start event there is no distance to measure, so the fling is ignored.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger displacement picks the axis, and equal ones count as vertical. Example
            // with centreY 300: a fling from (100, 400) to (300, 420) at velocityX 800 gives diffX
            // 200, above both thresholds, and its start y of 400 is at or below the centre, so
            // onSwipeRight(800, 3) is called.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) < SWIPE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                int side = mBottomStrip || e1.getY() >= mCentreY ? 3 : 2;
                if (diffX > 0) {
                    onSwipeRight(Math.abs(velocityX), side);
                } else {
                    onSwipeLeft(Math.abs(velocityX), side);
                }
            } else {
                if (Math.abs(diffY) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                int side = mBottomStrip ? 3 : e1.getX() < mCentreX ? 0 : 1;
                if (diffY > 0) {
                    onSwipeBottom(Math.abs(velocityY), side);
                } else {
                    onSwipeTop(Math.abs(velocityY), side);
                }
            }
            return true;
        }
    }
}
