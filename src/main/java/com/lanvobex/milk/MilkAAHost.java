/*
 * Lets callers fetch a view's AA API or base API by integer id.
 */
package com.lanvobex.milk;

public interface MilkAAHost {
    public static final int DEFAULT_ID = 0;

    MilkAAViewAPI getMilkAAViewAPI(int id);

    MilkViewAPI getMilkAPI(int id);
}
