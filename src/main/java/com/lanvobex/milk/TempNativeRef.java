/*
 * Owns a native handle until destroy frees it through native_destroy or release hands it to the
 * caller; both zero the field, so finalize, which destroys whatever is still held, never frees it
 * twice.
 */
package com.lanvobex.milk;

abstract class TempNativeRef {
	private static final String TAG = "TempNativeRef";
	private static final boolean LOG = false;

	private long native_context = 0;
	
	protected static native void native_destroy(long native_context);

	public TempNativeRef(long native_context) {
		this.native_context = native_context;
	}

	public long release() {
		long t = native_context;
		native_context = 0;
		return t;
	}

	@Override protected void finalize() throws Throwable {
		if (native_context != 0) {
			destroy();
		}
		super.finalize();
	}

	public void destroy() {
		if (native_context != 0) {
			native_destroy(native_context);
			native_context = 0;
		}
	}

	public String toString() {
		return super.toString() + " native_context=0x" + Long.toHexString(native_context);
	}
}
