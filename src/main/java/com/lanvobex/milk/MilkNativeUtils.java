/*
 * Native helper mapping an array of GL name ids to strings; not instantiable.
 */
package com.lanvobex.milk;

public final class MilkNativeUtils {
    public static final native String[] getGlStrings(int[] glNames);

    private MilkNativeUtils() {
    }
}
