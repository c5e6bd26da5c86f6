/*
 * Opens native iterators over preset names from several sources: compiled presets, a path inside a
 * zip file, the preset assets of an installed APK, or a directory. The Context is used only to
 * find an installed package's APK file. Each call returns a new NativePresetNamesIterator, which
 * the caller closes to free its native handle.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Provides various lower level managing capabilities.
 */
public final class NativePresetManager {

	public static final String MILK_ASSETS_PRESETS_PATH = "milk_presets/";
	public static final String MILK_ASSETS_TEXTURES_PATH = "milk_textures/";

	private static final String TAG = "LowLevelPresetManager";
	
	private Context mContext;

	public NativePresetManager(Context context) {
		mContext = context;
	}

	public NativePresetNamesIterator getCompiledNames(boolean builtin) {
		return NativePresetNamesIterator.native_get_compiled_names_iterator(builtin);
	}

	public NativePresetNamesIterator getZipNames(String zipFilePath, String pathInZip) {
		return NativePresetNamesIterator.native_get_zip_names_iterator(zipFilePath, pathInZip, true);
	}

	public NativePresetNamesIterator getAPKNames(String packageName) {

		PackageManager pm = mContext.getPackageManager();

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			return getAPKNamesFromZip(appInfo.publicSourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name returns null rather than throwing.
			return null;
		}
	}

	public NativePresetNamesIterator getAPKNamesFromZip(String apkFilePath) {
		// Lists "assets/milk_presets/" inside the APK without recursion, whereas getZipNames
		// always lists recursively.
		return NativePresetNamesIterator.native_get_zip_names_iterator(apkFilePath, "assets/" + MILK_ASSETS_PRESETS_PATH, false);
	}

	public NativePresetNamesIterator getDirFileNames(String dirPath, boolean recursive) {
		return NativePresetNamesIterator.native_get_dir_names_iterator(dirPath, recursive);
	}
}
