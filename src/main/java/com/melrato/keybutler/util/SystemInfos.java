/*
 * Reads the device's ANDROID_ID from secure settings as a string.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.provider.Settings;

public class SystemInfos {
	private SystemInfos() {}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
