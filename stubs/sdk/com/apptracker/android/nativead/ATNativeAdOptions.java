/* Stand-in for Leadbolt's native ad options (see com.apptracker.android.track.AppTracker): the cover size. */
package com.apptracker.android.nativead;

public class ATNativeAdOptions {
    int mWidth;
    int mHeight;

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
