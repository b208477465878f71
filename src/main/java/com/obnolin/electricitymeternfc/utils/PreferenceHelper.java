/*
 * Each call opens the named private preferences file through the Context, which caches it, so
 * callers pass the same file name for related keys.
 */
package com.obnolin.electricitymeternfc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 按文件名存取 SharedPreferences
 */
public class PreferenceHelper {

    private static SharedPreferences sp(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static boolean get(Context context, String fileName, String key, boolean defValue) {
        return sp(context, fileName).getBoolean(key, defValue);
    }

    public static String get(Context context, String fileName, String key, String defValue) {
        return sp(context, fileName).getString(key, defValue);
    }

    public static void put(Context context, String fileName, String key, boolean value) {
        // apply updates memory at once and writes to disk asynchronously, so a following get sees
        // the value even before the write ends.
        sp(context, fileName).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String fileName, String key, String value) {
        sp(context, fileName).edit().putString(key, value).apply();
    }

    public static Map<String, ?> getAll(Context context, String fileName) {
        // The returned map is for reading only.
        return sp(context, fileName).getAll();
    }
}
