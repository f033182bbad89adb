/* Stand-in for an Appnext SDK callback (see com.appnext.ads.fullscreen.FullScreenVideo). */
package com.appnext.core.callbacks;

public interface OnAdClicked {
    void adClicked();
}
