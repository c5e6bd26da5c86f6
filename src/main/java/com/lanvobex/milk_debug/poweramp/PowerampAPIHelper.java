package com.lanvobex.milk_debug.poweramp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanvobex.milk.MilkAPI;

/**
 * Finds the player app and its components.
 */
public final class PowerampAPIHelper {
	private PowerampAPIHelper() {
	}

	/**
	 * The context is not used; the package name always comes from the API constant.
	 */
	public static String getPowerampPackageName(Context context) {
		return MilkAPI.Scanner.PACKAGE_NAME;
	}

	/**
	 * The installed player's version code; 0 when the player is absent or there is no context.
	 */
	public static int getPowerampBuild(Context context) {
		if (context == null) {
			return 0;
		}
		try {
			// Flags 0 ask for no extra package details, since only versionCode is read.
			return context.getPackageManager().getPackageInfo(getPowerampPackageName(context), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static ComponentName getApiActivityComponentName(Context context) {
		return new ComponentName(getPowerampPackageName(context), MilkAPI.Scanner.PACKAGE_NAME + ".APIActivity");
	}

	public static ComponentName getMilkScannerServiceComponentName(Context context) {
		// The context is ignored here too; the component is fixed by the API.
		return MilkAPI.Scanner.COMPONENT_NAME;
	}
}
