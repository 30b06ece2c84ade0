/*
 * Wrappers around String_Byte's hex conversions that pass null through: null in gives null out,
 * and any other input goes straight to String_Byte.
 */
package com.melrato.keybutler.util;

import nfc.api.general_fun.String_Byte;

/**
 * Hex conversion for the server side; lower case, the same text as String_Byte.bytArrayToHex.
 */
public class Bytes {
	public static String toHexString(byte[] data) {
		if (data == null)
			return null;
		return String_Byte.bytArrayToHex(data);
	}

	public static byte[] toByteArray(String hex) {
		if (hex == null)
			return null;
		return String_Byte.HextoByteArray(hex);
	}
}
