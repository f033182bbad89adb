/*
 * Stand-in for the Vungle publisher SDK, which no registry serves: called members only.
 * init succeeds at once and every placement it names has a video ready; playAd starts it (onAdStart),
 * and the video plays until a test ends it with finishVideo. No video ever ends on its own.
 */
package com.vungle.publisher;

import android.content.Context;

import java.util.Arrays;

public class VunglePub {
    private static final VunglePub sInstance = new VunglePub();

    private String[] mPlacements;
    private VungleAdEventListener mListener;
    private String mPlaying;

    public static VunglePub getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId, String[] placements, VungleInitListener listener) {
        mPlacements = placements;
        // The success callback runs at once on the calling thread, before init returns, whereas
        // the Vungle SDK reports the end of its setup later, asynchronously.
        listener.onSuccess();
    }

    public void clearAndSetEventListeners(VungleAdEventListener listener) {
        mListener = listener;
    }

    public void onResume() {
    }

    public boolean isInitialized() {
        return mPlacements != null;
    }

    public boolean isAdPlayable(String placement) {
        return isInitialized() && Arrays.asList(mPlacements).contains(placement);
    }

    /** adConfig: the SDK's AdConfig, which the app always passes as null. */
    public void playAd(String placement, Object adConfig) {
        if (mListener == null) {
            return;
        }
        if (!isAdPlayable(placement)) {
            mListener.onUnableToPlayAd(placement, "No ad is ready for this placement");
            return;
        }
        mPlaying = placement;
        mListener.onAdStart(placement);
    }

    /** Test hook: the video that playAd started ends, watched to the end or not (onAdEnd). */
    public static void finishVideo(boolean completed) {
        String placement = sInstance.mPlaying;
        sInstance.mPlaying = null;
        if (placement != null && sInstance.mListener != null) {
            sInstance.mListener.onAdEnd(placement, completed, false);
        }
    }
}
