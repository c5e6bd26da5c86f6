/*
 * Static helpers used as plain function calls: null checks that throw AssertionError, an
 * empty-text test, a reflective call into a hidden ViewRootImpl method, silent closing of
 * resources, numeric clamping, and pass-through nonNull overloads. The only shared state is the
 * two cached Method handles. setDrawDuringWindowsAnimating fills them lazily on its first
 * successful lookup and reuses them on later calls.
 */
package com.lanvobex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;

public class Utils {
	private final static String TAG = "Utils";
	private static final boolean LOG = false;
	
	/**
	 * Filled on first use by setDrawDuringWindowsAnimating and reused afterwards, so each
	 * reflective lookup runs once per process.
	 */
	private static Method sViewRootImpl_setDrawDuringWindowsAnimating;
	private static Method sView_getViewRootImpl;
	
	public static <T> T nonNullOrThrow(T obj) {
		// AssertionError is an Error, so catch (Exception) blocks around callers will not
		// intercept it.
		if (obj == null) throw new AssertionError();
		return obj;
	}
	public static <T> T nonNullOrThrow(T obj, String msg) {
		if (obj == null) throw new AssertionError(msg);
		return obj;
	}
	
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
	
	/*
	 * Calls the hidden ViewRootImpl.setDrawDuringWindowsAnimating() via reflection (API 18..23 only)
	 */
	public static void setDrawDuringWindowsAnimating(final View view, boolean draw) {
		// Together with the next check, the reflection runs only on API 18 through 23.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
		
		try {

			if (sView_getViewRootImpl == null) {
				Class<?> viewCls = view.getClass();

				// getMethod finds only public methods, but it includes inherited ones, so a View
				// subclass still resolves the method declared on View.
				sView_getViewRootImpl = viewCls.getMethod("getViewRootImpl");
				sView_getViewRootImpl.setAccessible(true);
			}
			
			final Object viewRootImpl = sView_getViewRootImpl.invoke(view);

			if (viewRootImpl != null) {
				if (sViewRootImpl_setDrawDuringWindowsAnimating == null) {
					sViewRootImpl_setDrawDuringWindowsAnimating = viewRootImpl.getClass().getMethod("setDrawDuringWindowsAnimating", boolean.class);
					sViewRootImpl_setDrawDuringWindowsAnimating.setAccessible(true);
				}
				sViewRootImpl_setDrawDuringWindowsAnimating.invoke(viewRootImpl, draw);
			} else {
				// A fresh Exception is attached so the log shows the stack of the caller.
				Log.e(TAG, "viewRootImpl==null", new Exception());
			}
		} catch (Throwable th) {
			// Any reflective failure, such as a missing method or a denied access, is logged and
			// swallowed, and the caller is not told.
			Log.e(TAG, "setDrawDuringWindowsAnimating failed");
		}
	}
	
	public static void closeSilently(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(IOException ioe) {
				// Close failures are logged rather than rethrown, so callers can use this in
				// finally blocks.
				Log.e(TAG, "", ioe);
			}
		}
	}
	
	public static void closeSilently(AutoCloseable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(Exception ex) {
				Log.e(TAG, "", ex);
			}
		}
	}
	
	/**
	 * Returns 'min' if value is <= min value
	 * Returns 'max' if value is >= max value
	 * 
	 */
	public static double minMax(double value, double min, double max) {
		// NaN fails both comparisons and is returned unchanged, e.g. minMax(NaN, 0, 1) returns
		// NaN.
		if(value < min) return min;
		if(value > max) return max;
		return value;
	}
	
	public static float minMax(float value, float min, float max) {
		if(value < min) return min;
		if(value > max) return max;
		return value;
	}
	
	public static int minMax(int value, int min, int max) {
		// Unlike the floating-point versions, a value equal to a bound returns that bound, with
		// the same result. If min exceeds max, min wins: minMax(5, 8, 3) returns 8.
		if (value <= min) return min;
		if (value >= max) return max;
		return value;
	}
	public static long minMax(long value, long min, long max) {
		if (value <= min) return min;
		if (value >= max) return max;
		return value;
	}
	
	/**
	 * Each overload returns its argument unchanged and performs no check, so a null passes
	 * straight through.
	 */
	public static Context nonNull(Context ctx) {return ctx;}
	public static SharedPreferences.Editor nonNull(SharedPreferences.Editor edit) {return edit;}
	public static Cursor nonNull(Cursor cur) {return cur;}
	public static Bitmap nonNull(Bitmap bmp) {return bmp;}
	public static Canvas nonNull(Canvas cav) {return cav;}
	public static Uri.Builder nonNull(Uri.Builder builder) {return builder;}
	public static Uri nonNull(Uri uri) {return uri;}
	public static Looper nonNull(Looper loop) {return loop;}
	public static AttributeSet nonNull(AttributeSet set) {return set;}
	public static View nonNull(View view) {return view;}
	public static CharSequence nonNull(CharSequence chars) {return chars;}
	public static String nonNull(String str) {return str;}
	public static StringBuilder nonNull(StringBuilder builder) {return builder;}
	public static <T> T nonNullAny(T object) {return object;}
	
	public static String nonNullStr(String str) {
		// Maps null to the empty string and returns any other string as is.
		return str == null ? "" : str;
	}
}
