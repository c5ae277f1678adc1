package com.belrivia.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public final class UserAgentBuilder {
    public static String buildUserAgent(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // labelRes 0 means the label is a literal string rather than a resource; with no label at all
        // loadLabel falls back to the application's class name or package name.
        String appName = applicationInfo.labelRes == 0 ?
                applicationInfo.loadLabel(context.getPackageManager()).toString() : context.getString(applicationInfo.labelRes);
        String appVersion = AppInfoUtils.getVersionName(context);
        String packageName = context.getPackageName();
        int appVersionCode = AppInfoUtils.getVersionCode(context);
        String deviceType = Build.MODEL;
        String deviceOsVersion = Build.VERSION.RELEASE;
        String sdkName = "Verve";
        String sdkVersion = "1.0";
        int apiVersion = 1;
        // For example: MyApp/2.1 (com.example.app; build:21; Phone; Android 11) Verve/1.0-1.
        return String.format("%s/%s (%s; build:%d; %s; Android %s) %s/%s-%s", appName, appVersion, packageName, appVersionCode,
                deviceType, deviceOsVersion, sdkName,
                sdkVersion, apiVersion);
    }
}
