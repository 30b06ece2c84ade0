/*
 * Builds byte buffers for over-the-air transfer to a client from device, PRC and security rows in
 * the given SQLite database. Both methods derive the admin key the same way. They pass the global
 * SIM number and the device's stored random key through Call_SSL.GetSID, fix the result to 16
 * bytes and use it to AES-decrypt the stored admin key. That key encrypts the 16-byte access right
 * into an access code. When GlobalVar.DeviceProtocol is 5 or more, it also encrypts 48-byte
 * credentials placed in the buffer. Both methods return null when DID_Str is empty or null.
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.P2P_Activity;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_MimeTypeParse;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class API_OTA_Prepare {

	/**
	 * Returns null unless a tbPRC_TID row exists for the device with an empty FID_Str. Otherwise
	 * it lays out fields at fixed offsets, shifted by the three name lengths from tbDeviceList.
	 */
	public static byte[] Pass_OTA_TID_toClient(String DID_Str,
			SQLiteDatabase W_db, Infos mInfos, Context mContext)
			throws Exception {
		byte[] PrepareOTA_TID = null;
		byte[] EndByte = new byte[1];
		EndByte[0] = (byte) 0xFF;
		int DN_len = 0;
		int DIN_len = 0;
		int AdminNM_len = 0;
		if (!W_db.isOpen()) {

		}
		if (("".equals(DID_Str)) || (DID_Str == null)) {
			return PrepareOTA_TID;
		}
		Cursor Device_cursor = null;

		try {
			Device_cursor = W_db.rawQuery(
					"SELECT * FROM tbDeviceList where DID_Str=? ",
					new String[] { DID_Str });
			Device_cursor.moveToFirst();
		} catch (Exception e) {
			e.toString();
		}
		Cursor PRC_cursor = W_db
				.rawQuery(
						"SELECT * FROM tbPRC_TID where DID_Str=? and FID_Str = ? ",
						new String[] { DID_Str, "" });
		PRC_cursor.moveToFirst();

		if (Device_cursor.getCount() > 0) {
			// getBytes uses the platform default charset, so these lengths count encoded bytes,
			// not characters. Each length is later stored in one byte, so only lengths from 0 to
			// 255 survive the cast unchanged.
			DN_len = Device_cursor.getString(1).getBytes().length;
			DIN_len = Device_cursor.getString(2).getBytes().length;
			AdminNM_len = Device_cursor.getString(3).getBytes().length;

		}

		Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity", null);
		Security_cursor.moveToFirst();
		byte[] FID = new byte[0];
		if (Security_cursor.getCount() != 0)
		{
			FID = Security_cursor.getBlob(1);
		}
		if (PRC_cursor.getCount() > 0) {

			int totalLen = PRC_cursor.getBlob(1).length
					+ PRC_cursor.getBlob(2).length
					+ PRC_cursor.getBlob(3).length
					+ PRC_cursor.getBlob(4).length
					+ Security_cursor.getBlob(1).length + 16 + 16;
			// The size comes from the actual blob lengths. With three 16-byte PRC blobs, a 1-byte
			// fourth blob and a 16-byte security blob, it is 169 + DN_len + DIN_len + AdminNM_len,
			// which ends exactly after the 48-byte credential at offset 121 plus the name lengths.
			PrepareOTA_TID = new byte[totalLen + 4 + DN_len + DIN_len
					+ AdminNM_len + 1 + 3 + 16 + 48];

			// Bytes 0-47 hold three PRC blobs, 48 holds the first byte of the fourth, 49 is 0xFF
			// and 50 holds DN_len, followed by the name.
			for (int i = 0; i < 16; i++) {
				PrepareOTA_TID[i] = PRC_cursor.getBlob(1)[i];
			}
			for (int j = 0; j < 16; j++) {
				PrepareOTA_TID[j + 16] = PRC_cursor.getBlob(2)[j];
			}

			for (int k = 0; k < 16; k++) {
				PrepareOTA_TID[k + 32] = PRC_cursor.getBlob(3)[k];
			}
			PrepareOTA_TID[48] = PRC_cursor.getBlob(4)[0];
			PrepareOTA_TID[49] = EndByte[0];
			PrepareOTA_TID[50] = (byte) DN_len;

			for (int i = 0; i < DN_len; i++) {
				PrepareOTA_TID[i + 51] = Device_cursor.getString(1).getBytes()[i];
			}

			PrepareOTA_TID[DN_len + 51] = (byte) DIN_len;

			for (int i = 0; i < DIN_len; i++) {
				PrepareOTA_TID[i + 52 + DN_len] = Device_cursor.getString(2)
						.getBytes()[i];
			}
			// The FID from tbSecurity is written here and again after the access right, so that
			// blob must hold at least 16 bytes.
			for (int i = 0; i < 16; i++) {
				PrepareOTA_TID[i + 52 + DN_len + DIN_len] = FID[i];
			}

			PrepareOTA_TID[DN_len + 68 + DIN_len] = (byte) AdminNM_len;
			
			Device_cursor.getString(3);
			Device_cursor.getString(3).getBytes();
			for (int i = 0; i < AdminNM_len; i++) {
				
				PrepareOTA_TID[i + 69 + DN_len + DIN_len] = Device_cursor
						.getString(3).getBytes()[i];
			}
			// The 4-byte value from column 37 follows the admin name. With DN_len 5, DIN_len 3 and
			// AdminNM_len 4, it fills bytes 81-84 and the access code starts at 85.
			byte[] rolling_byte = String_Byte.IntToBytes(Device_cursor
					.getInt(37));
			for (int i = 0; i < 4; i++) {
				PrepareOTA_TID[i + 69 + DN_len + DIN_len + AdminNM_len] = rolling_byte[i];
			}

			byte[] RandomKey = Device_cursor.getBlob(7);
			byte[] Pair_RandomSimNO = Call_SSL.GetSID(GlobalVar.simNum, RandomKey);
			Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO, 16);
			byte[] AdminKey = Device_cursor.getBlob(8);
			AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, AdminKey);

			// Reads the shared static AccessRight.temp_AccessData, so whatever was last stored
			// there is sent, and it must hold at least 16 bytes.
			byte[] AccessRight_Pad = new byte[16];
			for (int i = 0; i < 16; i++) {
				AccessRight_Pad[i] = AccessRight.temp_AccessData[i];
			}
			byte[] AccessCode = AESencrypt.AES_encrypt(AccessRight_Pad,
					AdminKey);
			AccessCode = Arrays.copyOf(AccessCode, 16);

			for (int n = 0; n < 16; n++) {
				PrepareOTA_TID[n + 3 + 70 + DN_len + DIN_len + AdminNM_len] = AccessCode[n];
			}
			for (int n = 0; n < 16; n++) {
				PrepareOTA_TID[n + 3 + 70 + DN_len + DIN_len + AdminNM_len
						+ 16] = AccessRight_Pad[n];
			}
			for (int n = 0; n < 16; n++) {
				PrepareOTA_TID[n + 3 + 70 + DN_len + DIN_len + AdminNM_len
						+ 32] = FID[n];
			}
			Cursor cursor_device = W_db.rawQuery(
					"SELECT MimeType FROM tbDeviceList where DID_Str=?",
					new String[] { DID_Str });
			cursor_device.moveToFirst();
			if (cursor_device.getCount() > 0) {
				API_MimeTypeParse.ParseMimeType(cursor_device
						.getString(0), mContext);
			}
			cursor_device.close();

			// ParseMimeType runs first, so any global state it sets is already in place when
			// DeviceProtocol is read.
			if (GlobalVar.DeviceProtocol >= 5) {
				byte[] S_TID_Key = PRC_cursor.getBlob(2);
				// The stored TID key is decrypted with the admin key in native code, and the
				// result feeds both the credential and the challenge below.
				byte[] TID_Key = NDKactivity.CallAesDecrypt(AdminKey, S_TID_Key);

				byte[] Credential = P2P_Activity.CredentialData(
						AccessRight_Pad, TID_Key, null, DID_Str, mInfos);
				Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
				Credential = Arrays.copyOf(Credential, 48);
				// 放進去
				for (int n = 0; n < 48; n++) {
					PrepareOTA_TID[n + DN_len + DIN_len + AdminNM_len + 121] = Credential[n];
				}

				// TID 的 S2 TID_Challenge
				SecureRandom sr = new SecureRandom();
				byte[] PRC_Random = new byte[16];
				sr.nextBytes(PRC_Random);

				// Bytes 16-47, first filled from PRC blobs 2 and 3, are overwritten here with a
				// freshly encrypted challenge and its random plaintext, so each call yields a
				// different header.
				byte[] TID_S2 = AESencrypt.AES_encrypt(TID_Key, PRC_Random);

				for (int n = 0; n < 16; n++) {
					PrepareOTA_TID[n + 16] = TID_S2[n];
				}
				for (int n = 0; n < 16; n++) {
					PrepareOTA_TID[n + 32] = PRC_Random[n];
				}

			}
			Device_cursor.close();
			PRC_cursor.close();
			Security_cursor.close();
			return PrepareOTA_TID;
		}
		return PrepareOTA_TID;

	}

	/**
	 * Fills a fixed 152-byte buffer: bytes 0-3 hold the column-37 value, 4-19 the access code,
	 * 20-35 plain_access, 36-51 device blob 5, and 52-99 and 100-147 two credentials. Bytes
	 * 148-151 always stay zero, and below protocol 5 so do bytes 52-151, since Java zero-fills new
	 * arrays.
	 */
	public static byte[] OTA_AccessRight_toClient(String DID_Str, byte[] FID,
			byte[] Accessright, SQLiteDatabase W_db, byte[] plain_access,
			Context mContext) throws Exception {
		byte[] PrepareOTA_Access = null;
		byte[] DID_byte = null;
		if (("".equals(DID_Str)) || (DID_Str == null)) {
			return PrepareOTA_Access;
		}
		Cursor Device_cursor = null;

		try {
			Device_cursor = W_db.rawQuery(
					"SELECT * FROM tbDeviceList where DID_Str=? ",
					new String[] { DID_Str });
			Device_cursor.moveToFirst();
			if (Device_cursor.getCount() > 0) {
				DID_byte = Device_cursor.getBlob(5);
			}
		} catch (Exception e) {
			Device_cursor.close();
		}

		PrepareOTA_Access = new byte[152];
		// ROLLING2
		byte[] rolling_byte = String_Byte.IntToBytes(Device_cursor.getInt(37));
		for (int n = 0; n < 4; n++) {
			PrepareOTA_Access[n] = rolling_byte[n];
		}
		// ADMIN KEY
		byte[] RandomKey = Device_cursor.getBlob(7);
		byte[] Pair_RandomSimNO = Call_SSL.GetSID(GlobalVar.simNum, RandomKey);

		Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO, 16);
		byte[] AdminKey = Device_cursor.getBlob(8);
		AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, AdminKey);

		byte[] AccessRight_Pad = new byte[16];
		for (int i = 0; i < 16; i++) {
			AccessRight_Pad[i] = plain_access[i];
		}
		byte[] AccessCode = AESencrypt.AES_encrypt(AccessRight_Pad,
				AdminKey);
		AccessCode = Arrays.copyOf(AccessCode, 16);

		for (int n = 0; n < 16; n++) {
			PrepareOTA_Access[n + 4] = AccessCode[n];
		}
		for (int n = 0; n < 16; n++) {
			PrepareOTA_Access[n + 4 + 16] = AccessRight_Pad[n];
		}
		for (int n = 0; n < 16; n++) {
			PrepareOTA_Access[n + 4 + 32] = DID_byte[n];
		}

		Cursor cursor_device = W_db.rawQuery(
				"SELECT MimeType FROM tbDeviceList where DID_Str=?",
				new String[] { DID_Str });
		cursor_device.moveToFirst();
		if (cursor_device.getCount() > 0) {
			API_MimeTypeParse.ParseMimeType(cursor_device
					.getString(0), mContext);
		}
		cursor_device.close();

		if (GlobalVar.DeviceProtocol >= 5) {
			String FID_Str = String_Byte.bytArrayToHex(FID);
			Infos mInfos = Infos.singleton(mContext);
			// The first credential uses the FID and no TID key, and the second goes through
			// TID_Credential with the FID as hex. Each is encrypted with the admin key, then cut
			// or zero-padded to 48 bytes.
			byte[] Credential = P2P_Activity.CredentialData(AccessRight_Pad,
					null, FID, DID_Str, mInfos);
			byte[] Credential_2 = P2P_Activity.TID_Credential(AccessRight_Pad,
					DID_Str, FID_Str, mInfos, W_db);
			Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
			Credential = Arrays.copyOf(Credential, 48);
			Credential_2 = AESencrypt.AES_encrypt(Credential_2, AdminKey);
			Credential_2 = Arrays.copyOf(Credential_2, 48);
			// 放進去
			for (int n = 0; n < 48; n++) {
				PrepareOTA_Access[52 + n] = Credential[n];
			}
			for (int n = 0; n < 48; n++) {
				PrepareOTA_Access[100 + n] = Credential_2[n];
			}

		}
		Device_cursor.close();
		return PrepareOTA_Access;
	}
	

}
