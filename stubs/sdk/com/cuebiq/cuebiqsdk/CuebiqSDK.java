/* Stand-in for the Cuebiq location SDK, which no registry serves: called members only; it collects nothing. */
package com.cuebiq.cuebiqsdk;

import android.content.Context;

public class CuebiqSDK {
    public static void enableSDKCollection(Context context) {
    }
}
