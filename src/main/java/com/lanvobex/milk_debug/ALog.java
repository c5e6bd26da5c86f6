/*
 * Forwards each verbose, error, warning and info call, with or without a throwable, unchanged to
 * android.util.Log with the same tag and message. Each call returns whatever Log returns, which is
 * the number of bytes written.
 */
package com.lanvobex.milk_debug;

import android.util.Log;

/**
 * expose {@link Log}
 */
public final class ALog {
	public static final int LOG_ID_MAIN = 0;

	public static final int v(String tag, String msg) {
		return Log.v(tag, msg);
	}

	public static final int v(String tag, String msg, Throwable exception) {
		return Log.v(tag, msg, exception);
	}

	public static final int e(String tag, String msg) {
		return Log.e(tag, msg);
	}

	public static final int e(String tag, String msg, Throwable exception) {
		return Log.e(tag, msg, exception);
	}

	public static final int w(String tag, String msg) {
		return Log.w(tag, msg);
	}
	public static final int w(String tag, String msg, Throwable exception) {
		return Log.w(tag, msg, exception);
	}
	
	public static final int i(String tag, String msg) {
		return Log.i(tag, msg);
	}
	public static final int i(String tag, String msg, Throwable exception) {
		return Log.i(tag, msg, exception);
	}

}
