/*
 * The digest is cut before hex encoding, which fixes the output length whatever the input length.
 * A 3-character SIM and a 300-character ANDROID_ID both give 20 hex characters.
 */
package general.ssl.nfc;

import com.melrato.keybutler.util.Cryptor;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

/**
 * Turns the SIM / ANDROID_ID string into the phone's key-material string (GlobalVar.simNum):
 * the lower-case hex of the first 10 bytes of SHA-256 of its bytes, 20 characters. null and ""
 * give the value of "".
 */
public class Scramble_Fun {
	public static String Scramble_SIM(String sim) {
		return String_Byte.bytArrayToHex(Arrays.copyOf(Cryptor.hashBySHA256((sim == null ? "" : sim).getBytes()), 10));
	}
}
