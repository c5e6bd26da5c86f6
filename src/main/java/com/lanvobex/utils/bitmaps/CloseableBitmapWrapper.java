package com.lanvobex.utils.bitmaps;

import android.graphics.Bitmap;

/**
 * Wraps a shared Bitmap. Invoke release() to release the wrapper.
 *
 */
public interface CloseableBitmapWrapper {
	public Bitmap getBitmap();

	/**
	 * Call once the wrapper is no longer needed, because the Bitmap is shared.
	 */
	public void release();

	Bitmap getSoftwareBitmap();
}
