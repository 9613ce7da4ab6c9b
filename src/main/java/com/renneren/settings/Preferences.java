package com.renneren.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.renneren.util.JSONSerializer;

/**
 * The app's stored values: plain strings, and objects kept as their JSON.
 */
public class Preferences {

    /**
     * Small icon of the notifications the app posts (PushNotification).
     */
    public static int simplePushNotificationIcon;

    private static String prefsName;

    /**
     * Names the preferences file after the app's package; called before any other use.
     */
    public static void setPrefsName(Context context) {
        prefsName = context.getPackageName() + ".preferences";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Stores object as JSON under key; a null object removes the key.
     */
    public static void saveObject(Context context, String key, Object object) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (object == null) {
            editor.remove(key);
        } else {
            editor.putString(key, JSONSerializer.toJSONString(object));
        }
        editor.apply();
    }

    /**
     * The object stored under key, or null.
     */
    public static <T> T getObject(Context context, Class<T> type, String key) {
        return JSONSerializer.toObject(preferences(context).getString(key, null), type);
    }

    public static void saveValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * The value stored under key, or null.
     */
    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, null);
    }
}
