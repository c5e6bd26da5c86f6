/*
 * Wraps a native iterator handle as a Java Iterator of preset names; instances come from the
 * static native factories, and the constructor accepts only a handle that native_verify approves.
 * hasNext, next and getFoundZips all pass the handle to native code. close frees the handle once
 * and zeroes it, and finalize logs a leak and closes any handle left open.
 */
package com.lanvobex.milk;

import android.util.Log;

import java.util.Iterator;

public final class NativePresetNamesIterator implements Iterator<String>, AutoCloseable {
	private static final String TAG = "NativePresetNameIterator";

	/**
	 * Set to zero by close; finalize uses this to tell a leaked iterator from a closed one.
	 */
	private long native_context;

	protected static native NativePresetNamesIterator native_get_compiled_names_iterator(boolean builtin);

	protected static native NativePresetNamesIterator native_get_zip_names_iterator(String zipFilePath, String pathInZip, boolean recursive);

	protected static native NativePresetNamesIterator native_get_dir_names_iterator(String path, boolean recursive);

	private static native boolean native_has_next(long native_context);

	private static native String native_next(long native_context);

	private static native String[] native_get_found_zips(long native_context);

	private static native void native_release(long native_context);

	private static native boolean native_verify(long native_context);

	public NativePresetNamesIterator(long native_context) {
		// An unverified handle is rejected, with its value in hex in the message.
		if (!native_verify(native_context)) {
			throw new IllegalArgumentException("bad native_context=0x" + Long.toHexString(native_context));
		}
		this.native_context = native_context;
	}

	/**
	 * Safe to call multiple times
	 */
	@Override public void close() {
		if (native_context != 0) {
			native_release(native_context);
			native_context = 0;
		}
	}

	@Override protected void finalize() throws Throwable {
		if (native_context != 0) {
			Log.e(TAG, "leaked=" + this, new Exception());

			close();
		}
		super.finalize();
	}

	@Override public boolean hasNext() {
		return native_has_next(native_context);
	}

	@Override public String next() {
		return native_next(native_context);
	}

	@Override public void remove() {
		throw new UnsupportedOperationException();
	}

	public String[] getFoundZips() {
		return native_get_found_zips(native_context);
	}

}
