/*
 * Holds the application context in a static field set by init and answers app-wide questions from
 * it: package name, version data from PackageManager, app label, ANDROID_ID, screen height and
 * status bar height. Every getter except getContext dereferences that field, so init must run
 * before any of them.
 */
package com.meldatra.house.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * App-wide facts: the application context, package and version, device id and screen sizes.
 * init(Context) runs first in the Application.
 */
public final class GeneralInfoHelper {

    private static Context sContext;

    private GeneralInfoHelper() {
    }

    public static void init(Context context) {
        // The application context is kept rather than the given one, so no activity is held for
        // the life of the process.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getApplicationLabel() {
        return String.valueOf(sContext.getPackageManager().getApplicationLabel(sContext.getApplicationInfo()));
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getScreenHeight() {
        return sContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        // The dimension is looked up by name in the platform's resources. If it is missing, id is
        // 0 and the method returns 0.
        int id = sContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? sContext.getResources().getDimensionPixelSize(id) : 0;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so the checked exception becomes an
            // unchecked one instead of being declared by every caller.
            throw new IllegalStateException(e);
        }
    }
}
