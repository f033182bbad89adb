/* Stand-in for the Vungle publisher SDK's ad event callbacks (see VunglePub). */
package com.vungle.publisher;

public interface VungleAdEventListener {
    void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart(String placementReferenceId);

    void onUnableToPlayAd(String placementReferenceId, String reason);

    void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable);
}
