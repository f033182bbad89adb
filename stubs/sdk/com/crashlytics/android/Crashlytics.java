/* Stand-in for the Crashlytics kit, which no registry serves: called members only; it reports nothing. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    public static class Builder {
        /**
         * Ignores core, which the real builder adds as a kit.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
