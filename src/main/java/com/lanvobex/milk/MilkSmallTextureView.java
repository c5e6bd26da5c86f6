/*
 * A MilkTextureView whose renderer uses the SMALL profile with the choreographer flag; everything
 * else comes from the superclass.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.util.AttributeSet;

public class MilkSmallTextureView extends MilkTextureView {
    public MilkSmallTextureView(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(ctx, attrs, defStyle, defStyleRes);
    }

    public MilkSmallTextureView(Context ctx, AttributeSet attrs, int defStyle) {
        // Passes 0 as defStyleRes, so no default style resource is applied.
        super(ctx, attrs, defStyle, 0);
    }

    public MilkSmallTextureView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public MilkSmallTextureView(Context ctx) {
        super(ctx);
    }

    @Override
    protected MilkRenderer createRenderer(int bgColor, int aaBgColor, float clipRadius) {
        if (DEBUG_CHECKS && this.mRenderer != null && !this.mRenderer.isReleased()) {
            throw new RuntimeException();
        }
        return new MilkRenderer(getContext(), this, MilkRenderer.Profile.SMALL, MilkRenderer.INTERNAL_USE_CHOREOGRAPHER, bgColor, aaBgColor, clipRadius);
    }
}
