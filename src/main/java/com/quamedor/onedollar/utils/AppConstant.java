/*
 * Holds app-wide values as static fields: a PayPal configuration, stale-list flags, prize, type
 * and badge codes, page paths and image display options. The flags are mutable and shared by the
 * whole process, so any screen can mark another's list for reload. They go back to false only when
 * code clears them or the process starts again.
 */
package com.quamedor.onedollar.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.paypal.android.sdk.payments.PayPalConfiguration;

public class AppConstant {
    /**
     * PayPal in its no-network environment: payments are simulated on the device, nothing is charged.
     */
    public static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK)
            .clientId("no-network");

    // Set when a push or an action makes a list stale; the list reloads and clears it.
    public static boolean IS_FRESH_CART_BET = false;
    public static boolean IS_FRESH_CART_MISSED = false;
    public static boolean IS_FRESH_CART_WON = false;
    public static boolean IS_FRESH_CHAT_WON = false;
    public static boolean IS_FRESH_CHAT_SOLD = false;
    public static boolean IS_FRESH_NOTIFICATION = false;

    // Prize places, queued as "productId,isWin,prize", so they hold no comma.
    public static final String PRIZE_FIRST = "1";
    public static final String PRIZE_SECOND = "2";
    public static final String PRIZE_THIRD = "3";

    // Category types, lower case: HomeFragment compares them with the lower-cased Category.type.
    public static final String TYPE_SHOP_TEXT = "shop";
    public static final String TYPE_BET_TEXT = "bet";
    public static final String TYPE_CLAIM_TEXT = "claim";
    public static final String TYPE_EVENT_TEXT = "event";

    // badge_type of DELETE users/me/badges/, named as the keys of GET users/me/badges/.
    public static final String TYPE_BADGE_COMMON = "common";
    public static final String TYPE_BADGE_CHAT = "chat";
    public static final String TYPE_BADGE_ACTIVITY = "activity";

    // Pages relative to the API base.
    public static final String URL_FAQ = "pages/faq/";
    public static final String URL_TOS = "pages/terms/";

    /**
     * Both option sets are built once, when this class first loads, and are shared by every image
     * load that uses them.
     */
    public static final DisplayImageOptions DISPLAYIMAGEOPTION_CIRCLE = PhotoUtils.getDisplayImageOptionCircle();
    public static final DisplayImageOptions DISPLAYIMAGEOPTION_RETANGLE = PhotoUtils.getDisplayImageOptionRectangle();
}
