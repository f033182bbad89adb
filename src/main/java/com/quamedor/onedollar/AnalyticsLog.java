/*
 * Writes each event as one info-level system log line of the form "name: value", so an event
 * "share" with value "42" logs "share: 42".
 */
package com.quamedor.onedollar;

import android.content.Context;
import android.util.Log;

/**
 * The app's event log: each user action is written to the system log under the tag "AnalyticsLog".
 */
public class AnalyticsLog {
    private static final String TAG = "AnalyticsLog";

    public static void logEvent(Context context, String eventName, String eventValue) {
        Log.i(TAG, eventName + ": " + eventValue);
    }
}
