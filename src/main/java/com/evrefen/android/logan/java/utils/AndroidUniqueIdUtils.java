/*
 * The method is synchronized and looks for a stored value before making one, so the fallback UUID
 * is created once and every later call, from any thread, gets the same value.
 */
package com.evrefen.android.logan.java.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Gives the device id that RzLoganImp puts in a config that has none: the platform's ANDROID_ID,
 * or, where the platform gives none, a random UUID kept in the app's preferences.
 */
public class AndroidUniqueIdUtils {

    private static final String PREFS_NAME = "logan_device";
    private static final String KEY_DEVICE_ID = "device_id";

    public static synchronized String getDeviceUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned; an empty
            // stored string is replaced in the same way as a missing one.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
