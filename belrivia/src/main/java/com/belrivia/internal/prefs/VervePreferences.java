/*
 * Preferences helper bound to the private shared preferences file named "Verve".
 */
package com.belrivia.internal.prefs;

import android.content.Context;

import com.belrivia.internal.util.SharedPreferencesHelper;

public final class VervePreferences extends SharedPreferencesHelper {
    public VervePreferences(Context context) {
        super(context, "Verve");
    }
}
