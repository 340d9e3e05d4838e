/*
 * Writes a throwable to logcat at error level, using its string form as the message and passing it
 * along for the stack trace.
 */
package com.meldatra.house.utils;

import android.util.Log;

/**
 * Logs throwables to logcat.
 */
public final class Logger {
    private static final String TAG = "house";

    private Logger() {
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void e(Throwable e) {
        e(TAG, e);
    }
}
