/*
 * Reads this app's own versionCode from the package manager.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppInfos {
	private AppInfos() {}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// A failed lookup becomes an unchecked exception, so callers never receive a
			// placeholder version code.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
