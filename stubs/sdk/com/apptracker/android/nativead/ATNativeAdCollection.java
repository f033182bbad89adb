/* Stand-in for Leadbolt's native ad collection (see com.apptracker.android.track.AppTracker). */
package com.apptracker.android.nativead;

import java.util.Collections;
import java.util.List;

public class ATNativeAdCollection {
    private final List<ATNativeAd> mAds;

    public ATNativeAdCollection(ATNativeAd ad) {
        mAds = Collections.singletonList(ad);
    }

    public List<ATNativeAd> getAds() {
        return mAds;
    }
}
