/*
 * Static wrappers over the app's private preference file. Reads return fixed defaults for missing
 * keys (false, 0, null). Writes use commit, so each is saved before it returns, and the boolean
 * reports whether it was saved.
 */
package com.melrato.keybutler.util.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private preference file for the app's settings.
 */
public class SharedPref {
	private static final String NAME = "KeyButler";

	private SharedPref() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Tells a stored false or 0 apart from a missing key, since the read methods return those same
	 * values as defaults.
	 */
	public static boolean exists(Context context, String key) {
		return prefs(context).contains(key);
	}

	public static boolean readBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static int readInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static String readString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static boolean write(Context context, String key, boolean value) {
		return prefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean write(Context context, String key, int value) {
		return prefs(context).edit().putInt(key, value).commit();
	}

	public static boolean write(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Clears every key in the file, not just one, and returns commit's result.
	 */
	public static boolean remove(Context context) {
		return prefs(context).edit().clear().commit();
	}
}
