/*
 * Forwards verbose, error, warning and info messages to android.util.Log, so code in this package
 * logs through one class.
 */
package com.lanvobex.milk;

import android.util.Log;

public final class ALog {
    public static final int LOG_ID_MAIN = 0;

    /**
     * Each overload returns android.util.Log's result unchanged; the Throwable variants pass the
     * exception on so its stack trace is logged with the message.
     */
    public static final int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static final int v(String tag, String msg, Throwable tr) {
        return Log.v(tag, msg, tr);
    }

    public static final int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static final int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public static final int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static final int w(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }

    public static final int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static final int i(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }
}
