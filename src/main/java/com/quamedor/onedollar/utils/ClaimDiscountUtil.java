/*
 * Reads a level-and-coins progress state from shared preferences: current coins, current level,
 * and per-level discount, discount time and coin requirement stored under keys that end in the
 * level number. One instance is kept for the process, holding the context it was first created
 * with. The helpers sum per-level requirements to give coins still needed or the total over levels
 * 1 to 8.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;

import java.util.Locale;

public class ClaimDiscountUtil {
    private static ClaimDiscountUtil instance;
    private Context mContext;

    public static ClaimDiscountUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ClaimDiscountUtil(context);
        }
        return instance;
    }

    private ClaimDiscountUtil(Context context) {
        this.mContext = context;
    }


    public int getCoins() {
        return SharedPrefUtil.loadInt(mContext, "PREF_MINI_CAT_COINS", 0);
    }

    public int getLevel() {
        return SharedPrefUtil.loadInt(mContext, "PREF_MINI_CAT_LEVEL", 0);
    }

    public int getDiscountOfCurrentLevel() {
        // Locale.ENGLISH keeps the digits ASCII, so level 3 always reads "PREF_DISCOUNT_3".
        return SharedPrefUtil.loadInt(mContext, String.format(Locale.ENGLISH, "PREF_DISCOUNT_%d", getLevel()), 0);
    }

    public int getDiscountTimeOfCurrentLevel() {
        return SharedPrefUtil.loadInt(mContext, String.format(Locale.ENGLISH, "PREF_DISCOUNT_TIME_%d", getLevel()), 0);
    }

    public int getRequireCoinsOfLevel(int level) {
        return SharedPrefUtil.loadInt(mContext, String.format(Locale.ENGLISH, "PREF_REQUIRE_COINS_%d", level), 0);
    }

    public int getRequireCoinsOfCurrentLevel() {
        return getRequireCoinsOfLevel(getLevel());
    }

    /**
     * Sums the requirements of levels 1 through currentLevel + 1 and returns what the coins still
     * lack. Example: at level 2 with requirements 10, 20, 30 and 45 coins, the sum is 60 and the
     * result is 15. At level 8 or above, or with no stored requirements, the sum stays 0 and the
     * result is 0.
     */
    public int getRequireCoinsOfNextLevel(int currentLevel) {
        int currentCoins = getCoins();
        int requiredCoins = 0;
        if (currentLevel < 8) {
            int nextLevel = currentLevel + 1;
            for (int i = 1; i <= nextLevel; i++) {
                requiredCoins = requiredCoins + getRequireCoinsOfLevel(i);
            }
        }
        if (requiredCoins != 0 && requiredCoins > currentCoins) {
            return requiredCoins - currentCoins;
        } else {
            return 0;
        }
    }

    public int getTotalOfCoins() {
        int totalCoins = 0;
        for (int i = 1; i <= 8; i++) {
            totalCoins += getRequireCoinsOfLevel(i);
        }
        return totalCoins;
    }
}
