package com.lanvobex.milk_debug.poweramp;

import android.net.Uri;

import com.lanvobex.milk.MilkAPI;

/**
 * The player app's content uris: its root uri answers calls such as "set_preference", and its
 * presets uri lists, opens and deletes the player's presets by name.
 */
public final class PowerampAPI {
	/**
	 * The scanner's package name plus ".data"; both uris below are built on this authority.
	 */
	private static final String AUTHORITY = MilkAPI.Scanner.PACKAGE_NAME + ".data";
	public static final Uri ROOT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).build();
	/**
	 * Added as an encoded path, so the segment is used exactly as written.
	 */
	public static final Uri MILK_PRESETS_URI = ROOT_URI.buildUpon().appendEncodedPath("milk_presets").build();

	private PowerampAPI() {
	}
}
