package com.lanvobex.milk;

import android.graphics.Bitmap;

import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

/**
 * Adds album-art and mode control to the base view API.
 */
public interface MilkAAViewAPI extends MilkViewAPI {
    /**
     * The three flags are passed through unchanged to the implementation.
     */
    void commitAA(boolean recycleOld, boolean executeSync, boolean doRecycle);

    void setAA(String aaUrl, Bitmap bm, boolean isResource, int ratio);

    void setAABitmapWrapper(String url, CloseableBitmapWrapper aaWrapper, boolean isResource, int ratio);

    void setAARatio(float ratio);

    void setMilkMode(boolean enable, int params);
}
