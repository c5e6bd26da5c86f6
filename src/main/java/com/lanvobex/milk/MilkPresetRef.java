/*
 * Wraps the nonzero native preset handle returned by Loader.loadPresetUri.
 */
package com.lanvobex.milk;

final class MilkPresetRef extends TempNativeRef {
    public MilkPresetRef(long native_ref) {
        super(native_ref);
    }
}
