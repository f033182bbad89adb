/*
 * Singleton that reads and wipes the signed-in user's data kept in shared preferences through
 * SharedPrefUtil. getUserProfile builds a fresh UserModel from the stored keys on each call.
 * deliveryAddressIsEmpty checks that snapshot's address fields, and clearUserData overwrites the
 * keys at sign-out. The key strings must match the ones used wherever these values are stored.
 */
package com.quamedor.onedollar.manager.User;

import android.content.Context;
import android.text.TextUtils;

import com.quamedor.onedollar.models.Country;
import com.quamedor.onedollar.models.UserModel;
import com.quamedor.onedollar.utils.SharedPrefUtil;

public class UserManager {
    /**
     * Context kept from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context mContext;
    private static UserManager instance;

    private static String TAG_USER = "/users";

    public static UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    private UserManager(Context context) {
        mContext = context;
    }

    public UserModel getUserProfile() {
        UserModel userModel = new UserModel();
        // Guards against a null country so the country fields below can be assigned.
        if (userModel.country == null) {
            userModel.country = new Country();
        }

        // A missing key yields the default given here: an empty string, 0 for numbers, false for
        // flags.
        userModel.first_name = SharedPrefUtil.loadString(mContext, "PREF_FIRSTNAME", "");
        userModel.last_name = SharedPrefUtil.loadString(mContext, "PREF_LAST_NAME", "");
        userModel.username = SharedPrefUtil.loadString(mContext, "PREF_USERNAME", "");
        userModel.country.id = SharedPrefUtil.loadString(mContext, "PREF_COUNTRY_ID", "");
        userModel.country.currency_code = SharedPrefUtil.loadString(mContext, "PREF_CURRENCY_CODE", "");
        userModel.country.name = SharedPrefUtil.loadString(mContext, "PREF_COUNTRY_NAME", "");
        userModel.avatar = SharedPrefUtil.loadString(mContext, "PREF_AVATAR", "");
        userModel.phone = SharedPrefUtil.loadString(mContext, "PREF_PHONE", "");
        // After clearUserData, gender and credits read back as -1, not 0, because the keys then
        // exist with -1.
        userModel.gender = SharedPrefUtil.loadInt(mContext, "PREF_GENDER", 0);
        userModel.credits = SharedPrefUtil.loadFloat(mContext, "PREF_CREDIT", 0);
        userModel.about = SharedPrefUtil.loadString(mContext, "PREF_ABOUT", "");
        userModel.email = SharedPrefUtil.loadString(mContext, "PREF_EMAIL", "");
        userModel.creation_date = SharedPrefUtil.loadString(mContext, "PREF_CREATION_DATE", "");
        userModel.is_email_verified = SharedPrefUtil.loadBoolean(mContext, "PREF_IS_VALID_EMAIL", false);
        userModel.street1 = SharedPrefUtil.loadString(mContext, "PREF_STREET1", "");
        userModel.street2 = SharedPrefUtil.loadString(mContext, "PREF_STREET2", "");
        userModel.postal_code = SharedPrefUtil.loadString(mContext, "PREF_POSTAL_CODE", "");
        userModel.province = SharedPrefUtil.loadString(mContext, "PREF_PROVINCE", "");
        userModel.city = SharedPrefUtil.loadString(mContext, "PREF_CITY", "");
        // is_recharged comes from the first-top-up key, which clearUserData resets to false.
        userModel.is_recharged = SharedPrefUtil.loadBoolean(mContext, "PREF_IS_FIRST_TOP_UP", false);
        return userModel;
    }

    /**
     * True when any required delivery field is blank; TextUtils.isEmpty treats null and an empty
     * string alike. The two street lines count as one requirement, so either alone satisfies it.
     * Example: first and last name, street2, postal code, province, city and phone set with
     * street1 empty gives false; clear the phone and it gives true.
     */
    public boolean deliveryAddressIsEmpty() {
        UserModel userModel = getUserProfile();
        return TextUtils.isEmpty(userModel.first_name) || TextUtils.isEmpty(userModel.last_name)
                || (TextUtils.isEmpty(userModel.street1) && TextUtils.isEmpty(userModel.street2))
                || TextUtils.isEmpty(userModel.postal_code)
                || TextUtils.isEmpty(userModel.province)
                || TextUtils.isEmpty(userModel.city)
                || TextUtils.isEmpty(userModel.phone);
    }

    /**
     * Keys are overwritten rather than removed, so readers get these values, not their own
     * defaults: an id of -1, a gender of -1, credit of -1, and false or empty for the rest. Some
     * keys reset here, such as the id, full name, birth date and tokens, are never read by
     * getUserProfile.
     */
    public void clearUserData() {
        SharedPrefUtil.saveBoolean(mContext, "PREF_LOGIN_STATUS", false);
        SharedPrefUtil.saveBoolean(mContext, "PREF_IS_STAFF", false);
        SharedPrefUtil.saveInt(mContext, "PREF_ID", -1);
        SharedPrefUtil.saveString(mContext, "PREF_FIRSTNAME", "");
        SharedPrefUtil.saveString(mContext, "PREF_LAST_NAME", "");
        SharedPrefUtil.saveString(mContext, "PREF_USERNAME", "");
        SharedPrefUtil.saveString(mContext, "PREF_FULL_NAME", "");
        SharedPrefUtil.saveString(mContext, "PREF_COUNTRY_ID", "");
        SharedPrefUtil.saveString(mContext, "PREF_COUNTRY_NAME", "");
        SharedPrefUtil.saveString(mContext, "PREF_CURRENCY_CODE", "");
        SharedPrefUtil.saveString(mContext, "PREF_AVATAR", "");
        SharedPrefUtil.saveString(mContext, "PREF_PHONE", "");
        SharedPrefUtil.saveInt(mContext, "PREF_GENDER", -1);
        // The login token is blanked along with the Facebook and other token keys further down.
        SharedPrefUtil.saveString(mContext, "PREF_TOKEN", "");
        SharedPrefUtil.saveFloat(mContext, "PREF_CREDIT", -1f);
        SharedPrefUtil.saveString(mContext, "PREF_ABOUT", "");
        SharedPrefUtil.saveString(mContext, "PREF_EMAIL", "");
        SharedPrefUtil.saveString(mContext, "PREF_DOB", "");
        SharedPrefUtil.saveString(mContext, "PREF_CREATION_DATE", "");
        SharedPrefUtil.saveString(mContext, "PREF_STREET1", "");
        SharedPrefUtil.saveString(mContext, "PREF_STREET2", "");
        SharedPrefUtil.saveString(mContext, "PREF_PROVINCE", "");
        SharedPrefUtil.saveString(mContext, "PREF_POSTAL_CODE", "");
        SharedPrefUtil.saveString(mContext, "PREF_CITY", "");
        SharedPrefUtil.saveString(mContext, "PREF_TOKEN_FB", "");
        SharedPrefUtil.saveString(mContext, "PREF_TOKEN_GB", "");
        SharedPrefUtil.saveBoolean(mContext, "PREF_IS_VALID_EMAIL", false);
        SharedPrefUtil.saveBoolean(mContext, "PREF_FIRST_RATTING", false);

        // Badge counters, one-time prompts and the referral code go back to their initial values,
        // so the next account starts fresh.
        SharedPrefUtil.saveInt(mContext, "PREF_NUMBER_CART", 0);
        SharedPrefUtil.saveInt(mContext, "PREF_NUMBER_INBOX", 0);
        SharedPrefUtil.saveInt(mContext, "PREF_NUMBER_NOTIFICATION", 0);
        SharedPrefUtil.saveInt(mContext, "PRE_FIRST_TIME_USE_TWO_DOLLARS", 0);
        SharedPrefUtil.saveBoolean(mContext, "PREF_IS_SHARE_FACEBOOK", false);
        SharedPrefUtil.saveBoolean(mContext, "PREF_IS_FIRST_TOP_UP", false);
        SharedPrefUtil.saveBoolean(mContext, "PREF_IS_FIRST_BET", false);
        SharedPrefUtil.saveString(mContext, "PREF_REFERRAL_CODE", "");
    }
}
