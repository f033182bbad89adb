package com.quamedor.onedollar.application;

import com.quamedor.onedollar.R;

/**
 * Holds the API base and socket.io addresses, read from resources.
 */
public class EnviromentConfig {
    public static String getBaseURL(){
        // Depends on the application instance, so calling this before the Application's onCreate
        // throws.
        return OneDollarApplication.getInstance().getResources().getString(R.string.api_domain);
    }

    /**
     * The socket.io address, with a %s for the user's token.
     */
    public static String getSocketURL() {
        return OneDollarApplication.getInstance().getResources().getString(R.string.socket_domain);
    }
}
