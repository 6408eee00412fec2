/*
 * Thin static wrappers over android.util.Log; logException just forwards to error, which logs the
 * message with the throwable's stack trace. Under Robolectric the output goes where
 * ShadowLog.stream points.
 */
package com.apptimize;

import android.util.Log;

final class Logger {
    static boolean flag;

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }

    static void logException(String tag, String message, Throwable thrown) {
        error(tag, message, thrown);
    }
}
