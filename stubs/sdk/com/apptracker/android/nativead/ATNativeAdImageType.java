/* Stand-in for Leadbolt's native ad image types (see com.apptracker.android.track.AppTracker). */
package com.apptracker.android.nativead;

public enum ATNativeAdImageType {
    ATNativeAdImageTypeCover,
    ATNativeAdImageTypeIcon
}
