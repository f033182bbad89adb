/*
 * Reads and writes typed values in the single private preferences file named by PREFS_NAME. Every
 * method opens that file through prefs, so a value saved with one context is read back with any
 * other context of the same app. Lists are stored as JSON array text through saveString and parsed
 * back by loadListKey.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All of the app's preferences, kept in one file.
 */
public class SharedPrefUtil {
    private static final String PREFS_NAME = "onedollar_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each loadX must match the type the key was saved with: reading a key stored as another type
     * throws ClassCastException, while a missing key gives defaultValue.
     */
    public static String loadString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static int loadInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static float loadFloat(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static long loadLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void saveString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load that follows already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * An ordered list of strings, kept as a JSON array; empty when nothing is stored.
     */
    public static Collection<String> loadListKey(Context context, String key) {
        List<String> list = new ArrayList<>();
        try {
            // A missing key parses as "[]" and gives an empty list, and stored text that isn't a
            // JSON array logs the JSONException and also leaves the list empty. If reading one
            // element fails, the items read before it are still returned.
            JSONArray array = new JSONArray(loadString(context, key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void saveListKey(Context context, String key, List<String> list) {
        saveString(context, key, new JSONArray(list).toString());
    }

    /**
     * The topuppackages/ answer, kept as its JSON text under "PREF_TOPUP_PACKAGES".
     */
    public static void saveTopupPackages(Context context, JSONArray packages) {
        saveString(context, "PREF_TOPUP_PACKAGES", packages.toString());
    }
}
