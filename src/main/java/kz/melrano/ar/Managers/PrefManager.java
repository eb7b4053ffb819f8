/*
 * Reads the Wi-Fi only switch from the default shared preferences; it is false until the user
 * turns it on.
 */
package kz.melrano.ar.Managers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's settings (xml/preference).
 */
public class PrefManager {
    public static final String KEY_WIFI_ONLY = "wifi_only";

    public static boolean isWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WIFI_ONLY, false);
    }
}
