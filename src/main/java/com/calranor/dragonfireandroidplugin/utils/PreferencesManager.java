/*
 * Keeps boolean flags in a private preferences file named after the package, so callers holding
 * any Context of the app share one file. setBoolean writes with apply, which saves in the
 * background, while later reads see the value at once.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across launches in the app's own preferences file.
 */
public class PreferencesManager
{
    private static SharedPreferences GetPreferences(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return GetPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value)
    {
        GetPreferences(context).edit().putBoolean(key, value).apply();
    }
}
