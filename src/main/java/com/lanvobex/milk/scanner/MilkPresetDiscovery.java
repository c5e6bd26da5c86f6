/*
 * Finds installed apps that declare the META_VIS meta-data key and records each app's label,
 * package name and APK path. scanPlugins checks every installed app and appends the matches to
 * apks. getApkPathIfValid checks a single package and returns its info without adding it to apks.
 * Both rely on getPresetInfo's checks.
 */
package com.lanvobex.milk.scanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.milk.MilkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MilkPresetDiscovery {
	private static final String TAG = "MilkPresetDiscovery";
	private static final boolean LOG = false;
	private static final boolean ERRORS_LOG = true;

	public static final String META_VIS = "com.lanvobex.PowerampVisPresets";

//////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Discovered plugins.
	 */
	public final ArrayList<MilkPresetApkInfo> apks = new ArrayList<MilkPresetApkInfo>();

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void scanPlugins(Context c) {
		// apks is not cleared first, so each call adds to the results of earlier calls. Any
		// Throwable ends the scan but keeps the entries already added.
		try {
			PackageManager pm = c.getPackageManager();
			// GET_META_DATA is required for each ApplicationInfo's metaData bundle to be filled
			// in; without it, the key check below finds nothing.
			List<ApplicationInfo> applicationInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo ai : applicationInfoList) {
				MilkPresetApkInfo presetInfo = getPresetInfo(pm, ai);
				if(presetInfo != null) {
					apks.add(presetInfo);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to scan presets from apks", e);
		}
	}

	/**
	 * Returns null unless the key is present, the source path names a readable file, and the
	 * package name and label are non-null. The value stored under the key is never read.
	 */
	private static MilkPresetApkInfo getPresetInfo(PackageManager pm, ApplicationInfo ai) {
		Bundle metaData = ai.metaData;
		String sourceDir = ai.publicSourceDir;

		if(metaData != null
				&& metaData.containsKey(META_VIS) && sourceDir != null) {
			CharSequence label = pm.getApplicationLabel(ai);
			String pak = ai.packageName;
			final File apkFile = new File(sourceDir);
			if(apkFile.isFile() && apkFile.canRead() && pak != null && label != null) {
				return new MilkPresetApkInfo(MilkUtils.nonNull(label.toString()), pak, sourceDir);
			} else {
				if(ERRORS_LOG) Log.e(TAG, "pak=" + pak + " can't read APK=" + sourceDir);
			}
		}
		return null;
	}

	public MilkPresetApkInfo getApkPathIfValid(Context c, String pak) {
		PackageManager pm = c.getPackageManager();
		MilkPresetApkInfo presetInfo = null;
		try {
			final ApplicationInfo applicationInfo = pm.getApplicationInfo(pak, PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				presetInfo = getPresetInfo(pm, applicationInfo);
			}
		} catch (PackageManager.NameNotFoundException ignored) {}
		return presetInfo;
	}

	public static class MilkPresetApkInfo {

		public final String name;
		public final String pak;
		public final String path;

		public MilkPresetApkInfo( String name, String pak, String path ) {
			this.name = name;
			this.pak = pak;
			this.path = path;
		}


		@Override public String toString() {
			// super.toString() puts the class name and identity hash in front of the fields.
			return super.toString() + " name=" + name + " pak=" + pak + " path=" + path;
		}
	}
}
