/*
 * Thin static wrappers that take the same tag and message arguments as android.util.Log, so all
 * logging calls go through one class.
 */
package com.cynovik.guide.util;

/**
 * The app's log: forwards to android.util.Log. assertLog only logs a failed condition, so it never
 * throws.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Logs msg with the caller's stack when condition is false.
     */
    public static void assertLog(boolean condition, String msg) {
        if (!condition) {
            // The AssertionError is only created, never thrown, to put the caller's stack trace in
            // the log under the tag "Assert".
            android.util.Log.e("Assert", msg, new AssertionError(msg));
        }
    }
}
