/* Stand-in for a Leadbolt native ad (see com.apptracker.android.track.AppTracker): plain text, grey images. */
package com.apptracker.android.nativead;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

/**
 * The listener runs before downloadImage returns, with an image made locally, where the SDK
 * fetches the ad's picture over the network.
 */
public class ATNativeAd {
    public interface DownloadTaskListener {
        void onDownloadCompleted(Bitmap result);
    }

    private static ATNativeAd sRegistered;

    private final ATNativeAdOptions mOptions;

    public ATNativeAd(ATNativeAdOptions options) {
        mOptions = options;
    }

    public static ATNativeAd getRegistered() {
        return sRegistered;
    }

    public String getTitle() {
        return "Sample app";
    }

    public String getDescription() {
        return "A stand-in native ad";
    }

    public String getCallToAction() {
        return "Install";
    }

    public void downloadImage(ATNativeAdImageType type, DownloadTaskListener listener) {
        boolean cover = type == ATNativeAdImageType.ATNativeAdImageTypeCover;
        Bitmap image = Bitmap.createBitmap(cover ? Math.max(1, mOptions.mWidth) : 64,
                cover ? Math.max(1, mOptions.mHeight) : 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(cover ? Color.LTGRAY : Color.DKGRAY);
        listener.onDownloadCompleted(image);
    }

    public void registerViewForInteraction(View view) {
        sRegistered = this;
    }

    public void unregisterView() {
        if (sRegistered == this) {
            sRegistered = null;
        }
    }
}
