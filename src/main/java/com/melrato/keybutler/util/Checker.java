/*
 * Tests that a string is neither null nor empty; whitespace counts as content.
 */
package com.melrato.keybutler.util;

public class Checker {
	private Checker() {}

	public static boolean isNotNullOrEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
