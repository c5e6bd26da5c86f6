/*
 * Holds a preset pack's Uri, which toString prints, along with string constants for the pack
 * scheme prefixes named in the class comment.
 */
package com.lanvobex.milk;

import android.net.Uri;

/**
 * URN schemes: zip:, dir:, apk:, compiled:, builtin:
 */
public final class PresetPakInfo {

	public Uri uri;
	
	@Override public String toString() {
		return "[PresetPakInfo uri=" + uri + "]";
	}

	public static final String SCHEME_ZIP = "zip:";
	public static final String SCHEME_DIR_PREFIX = "dir:";
	public static final String SCHEME_APK = "apk:";
	public static final String SCHEME_COMPILED = "compiled:";
	public static final String SCHEME_BUILTIN = "builtin:";

}
