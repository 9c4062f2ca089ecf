package com.selnelor.dashcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept in the app's "share_data" preferences file. */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    /** Stores a String, Integer, Boolean, Float or Long under key; other types as their text. */
    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }
}
