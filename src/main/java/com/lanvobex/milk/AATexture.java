/*
 * Wraps the nonzero native texture handle that Loader.loadAA returns.
 */
package com.lanvobex.milk;

final class AATexture extends TempNativeRef {
    public AATexture(long native_ref) {
        super(native_ref);
    }
}
