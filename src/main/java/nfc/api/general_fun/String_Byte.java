/*
 * Converts between byte arrays and hex strings, packs ints big-endian, and fits strings to fixed
 * byte lengths for the lock's fields. The hex routines emit two lower-case digits per byte; the
 * fit helpers count bytes in the platform's default charset.
 */
package nfc.api.general_fun;

/**
 * Byte/hex/number/string helpers for the lock protocol. Hex is written in lower case, the same
 * as com.melrato.keybutler.util.Bytes.
 */
public class String_Byte {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	// {0x04, 0xA0} -> "04a0"
	public static String bytArrayToHex(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift removes sign extension: 0xA0 is -96, >> 4 gives -6, and &
			// 0x0F gives 10, the digit a.
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	// {0x04, 0xA0} -> "04,a0" (for logs)
	public static String bytArrayToHex_Split(byte[] data) {
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	// "04a0" or "04A0" -> {0x04, 0xA0}
	public static byte[] HextoByteArray(String hex) {
		if (hex == null)
			return new byte[0];
		// An odd-length string drops its last character: "04a" gives {0x04}.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		return data;
	}

	// 4 bytes, big-endian
	public static byte[] IntToBytes(int value) {
		// Unsigned shifts with byte casts keep the low 8 bits of each part: 300 becomes 00 00 01
		// 2C.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	// unsigned big-endian value of bytes [0..3]; a shorter array is read as it is
	public static long BytesToInt(byte[] data) {
		long value = 0;
		if (data == null)
			return 0;
		// Bytes past the fourth are ignored; a two-byte {0x01, 0x2C} gives 300.
		for (int i = 0; i < 4 && i < data.length; i++)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	// unsigned 16-bit big-endian of bytes [0..1]
	public static int convertByteToInt(byte[] data) {
		// Needs at least two bytes; {0x01, 0x2C} gives 300.
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	// s cut or padded with spaces so that getBytes().length == n
	public static String GetByte(String s, int n) {
		return fit(s, n, ' ');
	}

	// s cut or padded with 0x00 so that getBytes().length == n
	public static String GetString(String s, int n) {
		return fit(s, n, '\0');
	}

	// s cut or padded with pad to n characters, for display
	public static String GetLimitSting(String s, String pad, int n) {
		// null counts as empty. A pad longer than one character may overshoot n, and the substring
		// cuts it back: "ab", "xy", 5 gives "abxyx".
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		if (pad == null || pad.length() == 0)
			pad = " ";
		while (sb.length() < n)
			sb.append(pad);
		return sb.substring(0, n);
	}

	// whole characters are kept while they fit in n bytes
	private static String fit(String s, int n, char pad) {
		StringBuilder sb = new StringBuilder();
		int len = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				String c = new String(Character.toChars(cp));
				// Measuring one code point at a time keeps surrogate pairs and multibyte
				// characters whole. In UTF-8 "é" is 2 bytes, so "aé" fitted to 2 bytes gives "a"
				// plus one pad.
				int l = c.getBytes().length;
				// Stops at the first character that would overflow, even if a later one would fit.
				if (len + l > n)
					break;
				sb.append(c);
				len += l;
				i += Character.charCount(cp);
			}
		}
		// The pad characters ' ' and '\0' are one byte each in UTF-8, so the byte count ends at
		// exactly n.
		for (; len < n; len++)
			sb.append(pad);
		return sb.toString();
	}
}
