/*
 * A process-wide holder for a Foursquare token. Nothing in the class assigns mToken, so getToken
 * returns null.
 */
package com.quamedor.onedollar.manager;

/**
 * Holds the Foursquare token. Venues come from the app's own server (venues/search/), which needs
 * none, so the token stays empty.
 */
public class FourSquareTokenStore {
    private static final FourSquareTokenStore sInstance = new FourSquareTokenStore();

    private String mToken;

    public static FourSquareTokenStore get() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
