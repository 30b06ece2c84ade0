/*
 * Holds a fixed seed and derives a 32-byte key from it once, when the class loads, by SHA-256 over
 * a constant prefix followed by the seed.
 */
package nfc.api;

import com.melrato.keybutler.util.Cryptor;

/**
 * The app's fixed key pair for pairing and IPA key transport (the lock keeps the same key in its
 * ATSHA204 chip). App_Key_Seed is sent in clear; App_Key = SHA-256(MASTER || App_Key_Seed) never
 * leaves the phone and is only given to the natives. The simulated lock in stubs/ holds the same
 * two values.
 */
public class API_SHA204 {
	/**
	 * Hashed before the seed; any change here changes App_Key.
	 */
	private static final byte[] MASTER = "KeyButler/odin lock master 01".getBytes();

	// 16 bytes: "KB-SHA204-SEED01"
	public static byte[] App_Key_Seed = new byte[] { 0x42, 0x4C, 0x19, 0x68, 0x34, 0x41, 0x59, 0x39,
			0x07, 0x3F, 0x77, 0x34, 0x0D, 0x45, 0x12, 0x54 };

	// 32 bytes
	public static byte[] App_Key = Cryptor.hashBySHA256(IdoDep_Access.NDEF_data(MASTER, App_Key_Seed));
}
