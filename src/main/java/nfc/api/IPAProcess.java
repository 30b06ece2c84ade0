/*
 * Runs an exchange with the NFC device and records the result in the local SQLite database.
 * Client_IPAPro sends a request built by IdoDep_Interface and checks the reply's status byte. It
 * splits the computed response into an AppDo block, a 16-byte access code and, when OTA is
 * enabled, sequence and rolling numbers. It then rewrites the device, client, sequence and
 * access-right rows before writing AppDo back to the device and reading its final reply. The
 * result is "OK" or the error string also stored in GlobalVar.ErrorStatus.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

public class IPAProcess {

	@SuppressLint("NewApi")
	public static String Client_IPAPro(byte[] DID_byte, Context mContext)
			throws IOException {

		byte[] ResultOK = new byte[] { (byte) 0x90, (byte) 0x00 };
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// 連線
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String DID_Str = String_Byte
				.bytArrayToHex(DID_byte);

		Infos mInfos = Infos.singleton(mContext);
		// The stored sequence number is replaced later only by a larger value from the device.
		int ClientSeqNO = mInfos.getDeleteSN(DID_Str);
		int int_RollingNO;
		// 　取得UseNM
		String selectQuery = "SELECT UseNM FROM tbParam";
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		String UserNM = String_Byte.GetByte(cursor.getString(0), 16);
		try {
			byte[] request = IdoDep_Interface
					.IsoDep_Client_IPA_SHA_204(mContext);

			byte[] combine = IdoDep_Access.Wrap_NDEF(request);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(request);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "IPAP_Write", "");
			byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(), "IPAP_Read", "");
			byte[] input_Len = new byte[] { GetLen[1] };
			byte[] GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(input_Len), "IPAP_Read", "");

			if (GetData != null) {
				// The status byte sits at MimeType length + 3: 0x01 maps to IPA_TooMany and 0x09
				// to IPA_Collision; a null reply skips both checks.
				if (GetData[GlobalVar.MimeType.length() + 3] == (byte) 0x01) {
					GlobalVar.ErrorStatus = "IPA_TooMany";
					return GlobalVar.ErrorStatus;
				} else if (GetData[GlobalVar.MimeType.length() + 3] == (byte) 0x09) {
					GlobalVar.ErrorStatus = "IPA_Collision";
					return GlobalVar.ErrorStatus;
				}
			}

			byte[] getCode = IdoDep_Interface.IPARespose_SHA204(GetData,
					UserNM);
			// 要從getCode0中,抽出編碼以及接收DID與SN,然後pack成AppDo給Lock設定

			byte[] appDo = null;
			byte[] AccessCode = new byte[16];

			if (GlobalVar.OTA_Enable) {
				// The OTA layout is [AppDo][16 access][4 seq][4 rolling]: a 60-byte getCode gives
				// AppDo 0–35, access 36–51, seq 52–55 and rolling 56–59.
				appDo = new byte[getCode.length - 16 - 8];

				for (int i = 0; i < appDo.length; i++)
					appDo[i] = getCode[i];
				for (int j = appDo.length; j < appDo.length + 16; j++) {
					AccessCode[j - appDo.length] = getCode[j];
				}

			} else {
				// 沒有OTA,就只有16個byte的編碼
				appDo = new byte[getCode.length - 16];

				// Without OTA, the last 16 bytes are the access code and everything before them is
				// AppDo.
				for (int i = 0; i < getCode.length; i++) {
					if (i < getCode.length - 16)
						appDo[i] = getCode[i];
					else
						AccessCode[i - (getCode.length - 16)] = getCode[i];
				}

			}
			// 要把RollingNO與SeqNO傳回去
			byte[] RollingNO = new byte[4], SeqNO = new byte[4];
			int_RollingNO = 0;

			if (GlobalVar.OTA_Enable) {

				for (int i = appDo.length+16;i< appDo.length+ 16 + 4; i++) {
					SeqNO[i-(appDo.length+16)] = getCode[i];
				}
				for (int i = appDo.length + 16 + 4; i < appDo.length + 16 + 8; i++) {
					RollingNO[i-(appDo.length + 16 + 4)] = getCode[i];
				}
				int_RollingNO = (int) String_Byte
						.BytesToInt(new byte[] { RollingNO[0], RollingNO[1],
								RollingNO[2], RollingNO[3] });
				int int_SeqNO = (int) String_Byte
						.BytesToInt(new byte[] { SeqNO[0], SeqNO[1],
								SeqNO[2], SeqNO[3] });

				// Keeps the larger of the stored and the device-reported sequence numbers.
				if (int_SeqNO > ClientSeqNO) {
					// 取代原本的SeqNO
					ClientSeqNO = int_SeqNO;
				}

			}

			String DeviceNM = "";
			// 　寫進去之前，先將舊的AdminDevice關閉
			API_General_Fun.DeleteClientLock(DID_byte, false, 1, mContext);

			cursor = W_db.rawQuery(
					"SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?",
					new String[] { new String(IdoDep_Interface.IPA_DN).trim() });
			cursor.moveToFirst();// 能有第一筆資料
			// If the exact name exists, the count of names starting with it becomes a suffix: with
			// "Door" and "Door(2)" stored, the count is 2 and the new name is "Door(3)".
			if (cursor.getCount() > 0) {
				String[] selectionArgs = {
						new StringBuilder(new String(IdoDep_Interface.IPA_DN).trim())
								.append("%").toString() };
				cursor = W_db
						.rawQuery(
								"SELECT DeviceNM FROM tbDeviceList where DeviceNM like ? order by DeviceNM DESC",
								selectionArgs);
				cursor.moveToFirst();
				// 現在資料中是以"名稱",如果沒有就設定名稱
				if (cursor.getCount() > 0) {
					int NM_Count = cursor.getCount();

					DeviceNM = String_Byte.GetByte(new StringBuilder(
							new String(IdoDep_Interface.IPA_DN).trim()).append("(")
							.append(Integer.toString(NM_Count + 1)).append(")")
							.toString(), 16);
				}
			} else
				DeviceNM = String_Byte.GetByte(new String(IdoDep_Interface.IPA_DN).trim(), 16);

			GlobalVar.SelectDeviceNM = DeviceNM;
			API_DBHelper.appendDeviceList(DeviceNM.trim(), "", "",
					GlobalVar.simNum,
					IdoDep_Interface.IPA_DID, IdoDep_Interface.IPA_DID_FID_SN, IdoDep_Interface.IPA_RandomKey,
					IdoDep_Interface.SDID_FID_Key,"","","","","","","0", "","","","","","","","","","",0, GlobalVar.FID_Get_Str, "","","","","","","",int_RollingNO,
					GlobalVar.MimeType, "1",0,"",null,"","","1",W_db,"tbDeviceList");
			// 需要把client的rollingNo讀進去
			API_DBHelper.appendClientList(DID_byte, DeviceNM, IdoDep_Interface.IPA_DID_FID_SN, UserNM, "N", "",
					System.currentTimeMillis(), "", "", "", "", "",
					GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null,null, null, 0l,
					0l, "", "", "", "1", ClientSeqNO, "1", "1", W_db,
					"tbClientList");

			// 紀錄client目前的SeqNO與RollingNO
			Cursor NewSeq_cursor = W_db.rawQuery(
					"SELECT * FROM tbNewSeqNO where DID_Str= ? ",
					new String[] { DID_Str });
			// Updates the existing tbNewSeqNO row for this DID, or inserts one when there is none.
			if (NewSeq_cursor.getCount() > 0) {
				ContentValues data_client = new ContentValues();
				data_client.put("SeqNO", ClientSeqNO);
				data_client.put("RollingNO", int_RollingNO);
				W_db.update("tbNewSeqNO", data_client, "DID_Str= ?",
						new String[] { DID_Str });

			} else
				API_DBHelper.appendNewSeqNO(DID_Str, ClientSeqNO,int_RollingNO, W_db,
						"tbNewSeqNO");

			NewSeq_cursor.close();

			if (GlobalVar.MimeType.length() <= 19)
				AccessCode = AccessRight.Std_AccessData;


			// Existing access rights for this DID are deleted before the new code is stored, so
			// only one set remains.
			selectQuery = "Delete from tbAccessRight where DID_Str='" + DID_Str
					+ "'";
			W_db.execSQL(selectQuery);

			AccessRight.ByteToDBAccess(
					AccessCode,
					new byte[] {},
					DID_Str, GlobalVar.FID_Get_Str, IdoDep_Interface.IPA_DID_FID_SN, "",
					W_db);
			byte[] dataResponse = null;
			// AppDo is written only when the status is not ErrorDevice; the write reply must be
			// exactly 0x90 0x00, otherwise the method returns IPA_Fail, and on success HideLock is
			// set to "1".
			if (!GlobalVar.ErrorStatus.equals("ErrorDevice")) {

				byte[] combineOut = IdoDep_Access.Wrap_NDEF(appDo);
				IdoDep_Access.TransceiveTag(GlobalVar.myCard, combineOut,
						"IPAP_Write", "write");
				combineOut = IdoDep_Access.Wrap_NDEF_2nd(appDo);
				dataResponse = IdoDep_Access.TransceiveTag( GlobalVar.myCard,
						combineOut, "IPAP_Write", "");

				if (!Arrays.equals(ResultOK, dataResponse)) {
					GlobalVar.ErrorStatus = "IPA_Fail";
					return GlobalVar.ErrorStatus;
				}
				// 　表示成功後，就把Lock給鎖起來
				ContentValues data_cur = new ContentValues();
				data_cur.put("HideLock", "1");
				W_db.update("tbDeviceList", data_cur, "DID_Str=?",
						new String[] { DID_Str });

			}

			byte[] lenResponse = IdoDep_Access.TransceiveTag(
					GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(),"IPAP_Read", "");

			byte[] lenInput = new byte[] { lenResponse[1] };
			GlobalVar.myCard.transceive(IdoDep_Access
					.Read_NDEF_Data(lenInput));

			dataResponse = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(lenInput), "IPAP_Read", "");

			API_General_Fun.GetAdminLockNM(dataResponse, DID_Str, mContext,
					false, true, "", true);
			// Status 0x00 returns "OK"; 0x01 sets IPA_Fail; any other value returns whatever
			// ErrorStatus already held.
			if(dataResponse[GlobalVar.MimeType.length() + 3] == (byte) 0x00)
			{
				return "OK";
			}
			else if (dataResponse[GlobalVar.MimeType.length() + 3] == (byte) 0x01) {
				GlobalVar.ErrorStatus = "IPA_Fail";
			}
			cursor.close();
		} catch (Exception e) {
			// Any exception inside the exchange, including a null reply being indexed, becomes
			// IPA_Fail.
			GlobalVar.ErrorStatus = "IPA_Fail";
			return GlobalVar.ErrorStatus;
		}

		return GlobalVar.ErrorStatus;
	}

	/**
	 * Walks tbDeviceList, comparing the blob in column 5 with IdoDep_Interface.IPA_DID, and ends
	 * the scan at the first match by setting the index to the row count.
	 */
	public static void InsertDeviceLock(Context mContext) {

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// 連線
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT * FROM tbDeviceList";
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		cursor.moveToFirst();// 能有第一筆資料
		String GetNewDID = "Y";
		int DeviceQty = cursor.getCount();
		// 如果相同,就不動作
		for (int i = 0; i < DeviceQty; i++) {
			if (Arrays.equals(cursor.getBlob(5), IdoDep_Interface.IPA_DID)) {
				GetNewDID = "N";
				i = DeviceQty;
			}
			cursor.moveToNext();
		}
		if (GetNewDID.equals("Y")) {


		}
		cursor.close();

	}

}
