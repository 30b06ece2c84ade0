/*
 * Derives identifiers by hashing the concatenation of two byte arrays with SHA-256. Every public
 * method goes through sha256, which hashes the first array alone when the second is null.
 */
package general.ssl.nfc;

import com.melrato.keybutler.util.Cryptor;

import nfc.api.IdoDep_Access;

/**
 * SHA-256 key derivations of the phone's identity. GetSID is the one the lock side relies on:
 * SHA-256(simNum bytes || randomKey), 32 bytes; callers use the first 16 as an AES key.
 */
public class Call_SSL {
	public static byte[] GetSID(String simNum, byte[] randomKey) {
		// A null simNum is hashed the same as an empty string, so no null reaches getBytes.
		return sha256((simNum == null ? "" : simNum).getBytes(), randomKey);
	}

	// SHA-256(FID || AID)
	public static byte[] GetSFID(byte[] FID, byte[] AID) {
		return sha256(FID, AID);
	}

	// SHA-256(SID || AID)
	public static byte[] GetSAID(byte[] SID, byte[] AID) {
		return sha256(SID, AID);
	}

	// SHA-256(SID)
	public static byte[] SSID_256(byte[] SID) {
		return sha256(SID, null);
	}

	private static byte[] sha256(byte[] a, byte[] b) {
		return Cryptor.hashBySHA256(b == null ? a : IdoDep_Access.NDEF_data(a, b));
	}
}
