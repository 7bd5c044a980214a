/*
 * Forwards to Android error logging. Concatenating with an empty string turns a null message into
 * the text "null" before it reaches Log.e.
 */
package cn.valnetia.spark.cm.sdk.utils;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String message) {
        Log.e(tag, "" + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, "" + message, throwable);
    }
}
