/*
 * Stores one string under the given key in the app-private MyPrefsFile preferences, replacing any
 * earlier value.
 */
package com.eltenix.analytics.unrealwrapper;

import android.content.Context;
import android.content.SharedPreferences;

public class MigrationBridge {
    public static void setPreferenceString(String key, String value, Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply returns before the write reaches disk.
        editor.apply();
    }
}
