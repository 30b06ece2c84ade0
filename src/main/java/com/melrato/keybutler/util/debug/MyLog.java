/*
 * Logging entry points named like the android.util.Log levels; every method has an empty body, so
 * calls produce no output.
 */
package com.melrato.keybutler.util.debug;

public class MyLog {
	final static boolean ENABLE = false;

	public static void i(String tag, String string) {
	}

	public static void e(String tag, String string) {
	}

	public static void d(String tag, String string) {
	}

	public static void v(String tag, String string) {
	}

	public static void w(String tag, String string) {
	}
}
