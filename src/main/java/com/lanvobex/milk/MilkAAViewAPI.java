/*
 * Adds to MilkViewAPI the calls for AA images, their ratio and milk mode, which MilkSurfaceView
 * forwards straight to its renderer.
 */
package com.lanvobex.milk;

import android.graphics.Bitmap;

import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

public interface MilkAAViewAPI extends MilkViewAPI {
    void commitAA(boolean swapCurrentAndNext, boolean continueTransitionFromCurrent, boolean removeNext);

    void setAA(String textureUri, Bitmap bitmap, boolean base, int animateMS);

    void setAABitmapWrapper(String textureUri, CloseableBitmapWrapper bitmapWrapper, boolean base, int animateMS);

    void setAARatio(float ratio);

    void setMilkMode(boolean milkMode, int animateMS);
}
