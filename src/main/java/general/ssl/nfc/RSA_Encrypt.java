/*
 * Wraps the JDK's RSA provider in static helpers. generateKey stores one key pair in two shared
 * static fields. The Convert and get methods turn keys into their encoded bytes and back, so
 * ConvertPublicKeyToByte pairs with ConvertPublicKeyToKey, and ConvertPrivateKeyToByte with
 * getPrivateKey. encrypt and decrypt each run a single RSA block through a fresh Cipher.
 */
package general.ssl.nfc;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (2048-bit keys phone to phone, 512-bit for keys sent through the server) with PKCS#1 v1.5
 * padding; keys travel as X.509 / PKCS#8 bytes.
 */
public class RSA_Encrypt {
	/**
	 * Shared by every caller, and each generateKey call replaces both fields, so the pair read
	 * here is the one from the latest call.
	 */
	public static PublicKey public_k;
	public static PrivateKey private_k;

	// a new key pair in public_k / private_k
	public static void generateKey(SecureRandom random, int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, random);
		KeyPair pair = generator.generateKeyPair();
		public_k = pair.getPublic();
		private_k = pair.getPrivate();
	}

	public static byte[] ConvertPublicKeyToByte(PublicKey key) throws Exception {
		return key.getEncoded();
	}

	public static byte[] ConvertPrivateKeyToByte(PrivateKey key) throws Exception {
		return key.getEncoded();
	}

	public static PublicKey ConvertPublicKeyToKey(byte[] key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
	}

	public static PrivateKey getPrivateKey(byte[] key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	/**
	 * There is a single doFinal, so data must fit one block: with PKCS#1 v1.5 that is the modulus
	 * length less 11 bytes, for example 245 bytes for a 2048-bit key or 53 for 512-bit, and the
	 * output is modulus-length.
	 */
	public static byte[] encrypt(byte[] data, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * Takes one block made by encrypt with the matching public key; a longer input makes doFinal
	 * throw.
	 */
	public static byte[] decrypt(byte[] data, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
