/*
 * Stand-in for the Leadbolt AppTracker SDK, which no registry serves: called members only.
 * loadNativeAds delivers one plain native ad to the listener; a tap on it (an install for the app)
 * is reported only when a test calls clickAd.
 */
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;

public class AppTracker {
    private static ATNativeListener sListener;

    public static void setNativeListener(ATNativeListener listener) {
        sListener = listener;
    }

    /**
     * Starts no session and ignores the key, unlike the Leadbolt SDK, which opens its session with
     * them.
     */
    public static void startSession(Context context, String apiKey) {
    }

    public static void loadNativeAds(ATNativeAdOptions options) {
        if (sListener != null) {
            sListener.onAdsLoaded(new ATNativeAdCollection(new ATNativeAd(options)));
        }
    }

    /** Test hook: the user taps the ad that the app registered for interaction (onAdClicked). */
    public static void clickAd() {
        ATNativeAd ad = ATNativeAd.getRegistered();
        if (ad != null && sListener != null) {
            sListener.onAdClicked(ad);
        }
    }
}
