/*
 * Logging helpers that join their parts into one message for android.util.Log, so callers can
 * pass values without building strings themselves.
 */
package com.zalmezo.base.util;

import android.util.Log;

public class LogUtil {
    /**
     * The tag of the media module's shared classes.
     */
    public static final String TAG = "ZalmezoMedia";

    public static void v(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(String.valueOf(part));
        }
        return builder.toString();
    }
}
