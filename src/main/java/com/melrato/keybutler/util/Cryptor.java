/*
 * Symmetric and asymmetric encryption helpers plus a device-bound AES key. getSecretKey mixes
 * pieces of the Android ID and the stored FID and hashes them with hashBySHA256. The Context
 * overloads of encryptByAES and decryptByAES turn that digest into a 32-character key string and
 * pass it to the String-key overloads, which run it through selfKey before building the AES key.
 * RSA encryption takes a public key from the caller, while RSA decryption loads the private key
 * from the database. Every cipher method prints the error and returns null instead of throwing.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nfc.api.DB_Operation;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_RSA_Handle;

public class Cryptor {
	public static byte[] hashBySHA256(byte[] orgBytes) {
		MessageDigest md = null;

		try {
			// SHA-256 is a required algorithm on every Java platform, so the catch below is
			// treated as unreachable and rethrown unchecked; callers then need not handle a
			// checked exception.
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException();  // SHA must be implemented
		}
		
		md.update(orgBytes);
		
		return md.digest();
	}
	
	@SuppressLint("TrulyRandom")
	public static String encryptByAES(String theKey, String theMsg) {
		// selfKey pads or trims the key string to 16, 24 or 32 characters, the AES key sizes, so
		// SecretKeySpec accepts it; decryption must get the same key string to rebuild the same
		// key bytes.
		byte[] kbytes = selfKey(theKey).getBytes();
		SecretKeySpec Skeyspec = new SecretKeySpec(kbytes, "AES");
		String encodeStr = null;
		
		try {
			// With only the algorithm named, the provider's default mode and padding apply;
			// decryptByAES uses the same transformation string, so the two stay compatible.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE,Skeyspec);
			byte[] input = theMsg.getBytes();
			byte[] encrypted = cipher.doFinal(input);
			// Base64 without line breaks keeps the ciphertext on one line, and decryptByAES
			// decodes with the same flag; any exception leaves encodeStr null.
			encodeStr = Base64.encodeToString(encrypted, Base64.NO_WRAP); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encodeStr;
	}
	
	public static String decryptByAES(String theKey, String theMsg) {
		byte[] kbytes = selfKey(theKey).getBytes();
		SecretKeySpec Skeyspec = new SecretKeySpec(kbytes, "AES");
		String decodeStr = null;
		
		try{
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE,Skeyspec);
			byte [] input = Base64.decode(theMsg, Base64.NO_WRAP);
			decodeStr = new String(cipher.doFinal(input));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodeStr;
	}

	public static String encryptByAES(Context context, String msg) {
		// The hex form of the digest is cut to 32 characters, so selfKey keeps it as is and AES
		// gets 32 ASCII key bytes, built from the first 16 digest bytes.
		String key = Bytes.toHexString(getSecretKey(context)).substring(0,32);
		return encryptByAES(key, msg);
	}

	public static String decryptByAES(Context context, String ciphertext) {
		String key = Bytes.toHexString(getSecretKey(context)).substring(0,32);
		return decryptByAES(key, ciphertext);
	}

	/** 
	 * @return encrypted message, or null on failure
     */
	public static byte[] encryptByRSA(byte[] msg, byte[] publickey) {
		byte[] en = null;

		try {
			PublicKey PubKey = RSA_Encrypt.ConvertPublicKeyToKey(publickey);
			en = RSA_Encrypt.encrypt(msg, PubKey);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return en;
	}

	/**
	 * Decrypts with the private key stored in the database.
	 * @return decrypted message, or null on failure
     */
	public static byte[] decryptByRSA(Context context, byte[] ciphertext){
		byte[] decodeStr=null;

		try {
			// Any exception while loading, converting or decrypting lands in the catch, which also
			// appends the error to Encrypt.txt and leaves the result null.
			DB_Operation mDBoperation = new DB_Operation(context);
			byte[] byte_PriKey = mDBoperation.GetPrivateKey();
			PrivateKey PriKey = OTA_RSA_Handle.Get_PrivateKey(byte_PriKey);
			decodeStr = RSA_Encrypt.decrypt(ciphertext, PriKey);

		} catch (Exception e) {
			e.printStackTrace();
			file_stream.writeText_continue("Info","Encrypt.txt","Encrypt : "+e.toString()+"\n",true);
		}

		return decodeStr;
	}

	/**
	 * Self Key for AES
	 * return in byte[]
	 */
	public static byte[] getSecretKey(Context context) {
		String AID = SystemInfos.getAndroidID(context);
		String FID = Infos.singleton(context).getFid();

		// Only a 16-character ID is accepted, or a 15-character one padded with a trailing '0';
		// any other length throws a RuntimeException.
		if (AID == null) {
			throw new RuntimeException("Unexpected format for Android ID");
		} else {
			if (AID.length() == 16) {
				// It's OK
			} else if (AID.length() == 15) {
				AID = AID + "0";
			} else {
				throw new RuntimeException("Unexpected format for Android ID");
			}

			String secArry = "";

			// The key material joins 21 characters: AID[8..11), FID[2..7), AID[11..16), FID[5..9)
			// and AID[4..8). The two FID ranges overlap at [5..7), and FID needs at least 9
			// characters or substring throws.
			secArry = secArry + AID.substring(8, 11);
			secArry = secArry + FID.substring(2, 7);
			secArry = secArry + AID.substring(11, 16);
			secArry = secArry + FID.substring(5, 9);
			secArry = secArry + AID.substring(4, 8);

			// Hashing turns the 21-character string into a fixed 32-byte key.
			byte[] key = hashBySHA256(secArry.getBytes());

			return key;
		}
	}

	/**
	 * if key is NOT 128,192,256 bits (e.g. 16,24,32 bytes), fill the key.
	 */
	private static String selfKey(String key) {
		String keyW=key;

		// If key length is less 16bytes
		if(keyW.length() < 16){
			for(int i=keyW.length();i<16;i++){
				keyW=keyW+i%10;
			}
			return keyW;
		}else if(keyW.length() < 24){
			for(int i=keyW.length();i<24;i++){
				keyW=keyW+i%10;
			}
		}else if(keyW.length()<32){
			for(int i=keyW.length();i<32;i++){
				keyW=keyW+i%10;
			}
		}else{
			keyW=keyW.substring(0, 32);
		}

		return keyW;
	}

}
