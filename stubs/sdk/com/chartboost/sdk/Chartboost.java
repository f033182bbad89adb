/* Stand-in for the Chartboost ad SDK, which no registry serves: called members only; it shows no ads. */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void onCreate(Activity activity) {
    }

    /**
     * Caches nothing, unlike Chartboost, which fetches an interstitial.
     */
    public static void cacheInterstitial(String location) {
    }
}
