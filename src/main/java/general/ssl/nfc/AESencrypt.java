/*
 * Wraps the JDK AES cipher in ECB mode with a key cut to its first 16 bytes, so a 32-byte hash can
 * be passed in directly as the key.
 */
package general.ssl.nfc;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/ECB with the first 16 bytes of the key; the native CallAesEncrypt/CallAesDecrypt and
 * the lock compute the same.
 */
public class AESencrypt {
	// PKCS5 padding: 16 bytes in -> 32 out; callers cut the output to the blocks they need
	public static byte[] AES_encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// A key shorter than 16 bytes makes SecretKeySpec throw, and any bytes after the 16th are
		// ignored.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher.doFinal(data);
	}

	// no padding: whole 16-byte blocks are decrypted, a trailing part block is dropped
	public static byte[] AES_Decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		// Cutting the input to whole blocks keeps NoPadding from throwing: 37 bytes become 32, or
		// two blocks.
		return cipher.doFinal(Arrays.copyOf(data, data.length / 16 * 16));
	}
}
