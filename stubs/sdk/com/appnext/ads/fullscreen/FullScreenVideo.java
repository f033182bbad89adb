/*
 * Stand-in for the Appnext SDK's full-screen video ad, which no registry serves: called members only.
 * loadAd has a video ready at once (adLoaded); showAd starts it, or reports adError when none is
 * loaded. The video plays until a test ends it with finishVideo. No video ever ends on its own.
 */
package com.appnext.ads.fullscreen;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnVideoEnded;

public class FullScreenVideo {
    private static FullScreenVideo sShowing;

    private final String mPlacementId;
    private boolean mLoaded;
    private OnAdClicked mOnAdClicked;
    private OnAdClosed mOnAdClosed;
    private OnAdError mOnAdError;
    private OnAdLoaded mOnAdLoaded;
    private OnVideoEnded mOnVideoEnded;

    public FullScreenVideo(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
        mOnAdClicked = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        mOnAdClosed = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        mOnAdError = callback;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        mOnAdLoaded = callback;
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
        mOnVideoEnded = callback;
    }

    /**
     * Ignored in this stub, unlike the Appnext SDK, where it decides whether the back button may
     * close the ad.
     */
    public void setBackButtonCanClose(boolean canClose) {
    }

    /**
     * Ignored here too, unlike the Appnext SDK, where it decides whether the ad shows a close
     * button.
     */
    public void setShowClose(boolean showClose) {
    }

    public void loadAd() {
        mLoaded = true;
        if (mOnAdLoaded != null) {
            mOnAdLoaded.adLoaded(mPlacementId);
        }
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public void showAd() {
        if (!mLoaded) {
            if (mOnAdError != null) {
                mOnAdError.adError("Ad not ready");
            }
            return;
        }
        mLoaded = false;
        sShowing = this;
    }

    /**
     * Test hook: the video that showAd started ends as a user would end it: watched to the end or
     * not (videoEnded), its install button tapped or not (adClicked), then closed (onAdClosed).
     */
    public static void finishVideo(boolean watched, boolean clicked) {
        FullScreenVideo ad = sShowing;
        sShowing = null;
        if (ad == null) {
            return;
        }
        if (watched && ad.mOnVideoEnded != null) {
            ad.mOnVideoEnded.videoEnded();
        }
        if (clicked && ad.mOnAdClicked != null) {
            ad.mOnAdClicked.adClicked();
        }
        if (ad.mOnAdClosed != null) {
            ad.mOnAdClosed.onAdClosed();
        }
    }
}
