/*
 * Static boolean flags stored in one private SharedPreferences file that is shared by all callers.
 * initPreferences must run first; until then preferences is null and both readPreferences and
 * writePreferences throw NullPointerException.
 */
package com.welretia.sdk.channel.splash;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The flags by which the splash screen hands over to the ad channel ("xiaoMiADInit", "show",
 * "click"), kept in the SDK's SharedPreferences file.
 */
public class Utils {
    private static SharedPreferences preferences;

    public static void initPreferences(Context context) {
        preferences = context.getSharedPreferences("welretia_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the key is unset.
     */
    public static boolean readPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void writePreferences(String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // readPreferences right after sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
