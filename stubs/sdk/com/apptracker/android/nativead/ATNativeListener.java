/* Stand-in for Leadbolt's native ad callbacks (see com.apptracker.android.track.AppTracker). */
package com.apptracker.android.nativead;

public interface ATNativeListener {
    void onAdsLoaded(ATNativeAdCollection collection);

    void onAdsFailed(String message);

    void onAdClicked(ATNativeAd nativeAd);
}
