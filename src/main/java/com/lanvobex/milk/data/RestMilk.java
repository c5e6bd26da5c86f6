/*
 * Owns the process-wide URI matcher and root content URI for one authority. init builds both, then
 * creates RestMilkPresets. The RestMilkPresets constructor registers its paths through
 * addMatcherUri and builds its URI from the root, so the matcher and root must exist first.
 */
package com.lanvobex.milk.data;

import android.net.Uri;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.utils.DataUtils;
import com.lanvobex.utils.FastUriMatcher;

public class RestMilk {

	public static final String DEFAULT_AUTHORITY = "com.lanvobex.milk.data";

	public static final int NOT_PARSED = -2;
	public static final int NO_MATCH = -1;
	public static final int ROOT = 0;
	
	/**
	 * Bit 30, ORed onto a sort code to reverse it; getSortOrder masks it off.
	 */
	public static final int SORT_REVERSE_FLAG = 0x40000000;
	
	public static final int CURRENT_MILK_PRESET = 1;
	/**
	 * Preset codes start above this, so they cannot collide with ROOT or CURRENT_MILK_PRESET.
	 */
	public static final int MATCHER_OFFSET = 10000;
	
	private static FastUriMatcher<Object> sUriMatcher;
	private static Uri sRootUri;
	private static final String TAG = "MilkRest";
	private static final boolean LOG = false;
	private static final boolean DEBUG_CHECKS = false;
	
	private static String sAuthority;

	public static RestMilkPresets Presets;
	
	/**
	 * Only the first call takes effect; later calls, even with another authority, return
	 * unchanged.
	 */
	public synchronized static void init(String authority) {
		if(sAuthority != null) return;
		sAuthority = authority;

		sUriMatcher = new FastUriMatcher<Object>(ROOT, null);
		sUriMatcher.addURI(authority, "current_milk_preset", CURRENT_MILK_PRESET, null);

		sRootUri = new Uri.Builder().scheme("content").authority(authority).build();

		Presets = new RestMilkPresets(authority);
  }

	public static Uri getRootUri() {
		return sRootUri;
	}
	
	public static String getAuthority() {
		if(sAuthority == null) throw new AssertionError();
		return sAuthority;
	}

	/** @return the code registered for the passed {@link Uri} in the matcher */
	public final static int matchUri(Uri uri) {
		return sUriMatcher.match(uri);
	}
	
	/**
	 * Returns the advance parameter when it is one of the ADVANCE_* modes, otherwise NO_MATCH.
	 */
	public static int extractAdvance(Uri uri) {
		// A missing parameter and any value outside ADVANCE_LOCKED to ADVANCE_SHUFFLE both give
		// NO_MATCH.
		final int advance = DataUtils.getIntParam(uri, MilkAPI.PARAM_ADVANCE, NO_MATCH);
		return advance >= MilkAPI.ADVANCE_LOCKED && advance <= MilkAPI.ADVANCE_SHUFFLE ? advance : NO_MATCH;
	}

	public static void addMatcherUri(String authority, String path, int constant) {
		sUriMatcher.addURI(authority, path, constant, null);
	}

	public interface RestUri {
		public Uri getUri();
	}
}
