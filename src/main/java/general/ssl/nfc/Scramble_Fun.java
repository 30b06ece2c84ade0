package general.ssl.nfc;

import java.security.MessageDigest;

/**
 * Turns the SIM / ANDROID_ID string into the phone's key-material string (GlobalVar.simNum):
 * the lower-case hex of the first 10 bytes of SHA-256 of its bytes, 20 characters. null and ""
 * give the value of "".
 */
public class Scramble_Fun {
	public static String Scramble_SIM(String sim) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest((sim == null ? "" : sim).getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);  // SHA-256 is always there
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++)
			sb.append(String.format("%02x", hash[i] & 0xFF));
		return sb.toString();
	}
}
