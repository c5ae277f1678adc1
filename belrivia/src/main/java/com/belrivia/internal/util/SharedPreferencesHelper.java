/*
 * Wraps one named, app-private SharedPreferences file and offers string reads and writes;
 * subclasses pick the file name.
 */
package com.belrivia.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    protected Context context;
    public SharedPreferences preferences;

    public SharedPreferencesHelper(Context context, String name) {
        this.context = context;
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit blocks until the write to disk finishes.
        editor.commit();
    }

    public final String getString(String key) {
        // Returns null for a missing key.
        return preferences.getString(key, null);
    }
}
