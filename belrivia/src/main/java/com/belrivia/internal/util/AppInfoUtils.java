/*
 * Both getters fetch the host package's PackageInfo afresh on every call, with flags 0, and read
 * one field from it.
 */
package com.belrivia.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's version, as its package manager reports it.
 */
public final class AppInfoUtils {
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown as an unchecked IllegalStateException that
            // wraps it, so neither getter declares a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
