/*
 * Static wrappers over android.util.Log at error and info levels, using a fixed tag unless the
 * caller passes one.
 */
package cn.valnetia.electronic.signature.logger;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {
    private static final String TAG = "signature";

    private Logger() {
    }

    public static void e(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void e(Throwable throwable, String message, String extra) {
        // Message and extra are joined with no separator, so "load" and "failed" log as
        // "loadfailed"; a null part prints as "null".
        Log.e(TAG, message + extra, throwable);
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
