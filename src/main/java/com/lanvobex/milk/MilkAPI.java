/*
 * Shared constants for this package: preset advance modes, URI query parameter keys, the dir URI
 * scheme, sentinel values, an API version number, the scanner service's component and broadcast
 * actions, and two mutable preference fields.
 */
package com.lanvobex.milk;

import android.content.ComponentName;

public final class MilkAPI {
    public static final int ADVANCE_BY_TIME = 2;
    public static final int ADVANCE_LOCKED = 0;
    public static final int ADVANCE_SHUFFLE = 3;
    public static final int ADVANCE_WITH_TRACK = 1;
    /**
     * The default advance mode is the same value as ADVANCE_LOCKED.
     */
    public static final int DEFAULT_ADVANCE = 0;
    public static final String DEFAULT_DIR_NAME = "<default dir>";
    /**
     * Sentinels for "no id" and "no position hint", so callers need not use null or a separate
     * flag.
     */
    public static final long NO_ID = 0L;
    public static final int NO_POS_HINT = -1;
    /**
     * Short query parameter keys; keep these strings stable, since they are matched by value
     * wherever URIs are built and parsed.
     */
    public static final String PARAM_ADVANCE = "adv";
    public static final String PARAM_FILTER = "flt";
    public static final String PARAM_LIMIT = "lim";
    public static final String PARAM_NO_CONTENT_UPDATE = "ncu";
    public static final String PARAM_POS_HINT = "pos";
    public static final String PARAM_SORT = "sort";
    public static final String URI_DIR_SCHEME = "dir";
    public static final int VERSION = 700;

    public static final class Scanner {
        /**
         * Built from the same package and service strings as PACKAGE_NAME and SERVICE_NAME,
         * written out again, so changing one means changing both.
         */
        public static final ComponentName COMPONENT_NAME = new ComponentName("com.lanvobex.audioplayer", "com.lanvobex.milk.scanner.MilkScanService");
        public static final String EXTRA_CAUSE = "cause";
        public static final String EXTRA_CONTAINER = "container";
        public static final String EXTRA_DISABLED_CONTAINERS = "disabled_containers";
        public static final String EXTRA_ERASE = "erase";
        public static final String PACKAGE_NAME = "com.lanvobex.audioplayer";
        public static final String SERVICE_NAME = "com.lanvobex.milk.scanner.MilkScanService";
        public static final String ACTION_SCAN_STARTED = "com.lanvobex.milk.ACTION_SCAN_STARTED";
        public static final String ACTION_SCAN_FINISHED = "com.lanvobex.milk.ACTION_SCAN_FINISHED";
        public static final String ACTION_SCAN = "com.lanvobex.milk.ACTION_SCAN";
        public static final String ACTION_SCAN_CONTAINER = "com.lanvobex.milk.ACTION_SCAN_CONTAINER";
    }

    public static final class Prefs {
        /**
         * Mutable process-wide statics read and written directly, with no accessors.
         */
        public static boolean milk_hide_unliked;
        public static int milk_presets_sort;
    }

    private MilkAPI() {
    }
}
