package com.quamedor.onedollar.application;

import com.quamedor.onedollar.R;

/**
 * Holds the API base address, read from resources.
 */
public class EnviromentConfig {
    public static String getBaseURL(){
        // Depends on the application instance, so calling this before the Application's onCreate
        // throws.
        return OneDollarApplication.getInstance().getResources().getString(R.string.api_domain);
    }
}
