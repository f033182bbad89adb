/*
 * Stand-in for the OpenSignal data collection SDK, which no registry serves: called members only.
 * initialiseSdk answers true only in the SDK's own collection process; the stand-in runs none, so
 * it answers false and the app goes on to set itself up.
 */
package com.opensignal.datacollection;

import android.content.Context;

import com.opensignal.datacollection.exceptions.SdkNotInitialisedException;

public class OpenSignalNdcSdk {
    public static boolean initialiseSdk(Context context, boolean collectData) throws SdkNotInitialisedException {
        return false;
    }
}
