/*
 * Static file-system helpers: creating a subfolder that a .nomedia file can hide from media
 * scanning, and building the app's data path under external storage.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class MilkUtils {
	private static final String TAG = "MilkUtils";
	private static final boolean LOG = false;

	private MilkUtils() {}

	public static File createSubFolder(File parent, String subFolderBasename, boolean noMedia) {

		File folder = new File(parent, subFolderBasename);
		try {
			// An existing folder is returned as is, so .nomedia is only added when this call
			// creates the folder; any exception is logged and the same File is returned either
			// way.
			if (!folder.exists()) {
				folder.mkdirs();

				if (noMedia) {
					createNoMedia(folder);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to create=" + folder, e);
		}

		return folder;
	}

	/**
	 * @return /sdcard/Android/data/com.company.package/ on Android 10+, /sdcard/Android/data/_com.company.package/ on lower versions. Separated with '/'!
	 */
	public static File getDataUnderscoreDirPath(Context context) {
		return Build.VERSION.SDK_INT >= 29 ?
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/")
				:
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/_" + context.getPackageName() + "/")
				;
	}

	public static void createNoMedia(File folder) {
		File file = new File(folder, ".nomedia");
		// An existing .nomedia file is kept, and a failure to create one is only logged.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "failed to create=" + file);
			}
		}
	}

	public static <T> T nonNull(T instance) {
		return instance;
	}

}
