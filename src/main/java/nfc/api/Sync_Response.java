/*
 * Parses a lock's sync reply byte array, reconciles its client list with the local SQLite tables
 * and appends its new event records to the log tables. Sync_Response1 is the current parser: it
 * fixes the payload start at 14, walks a client section whose record layout depends on
 * GlobalVar.DeviceProtocol, then walks a log section whose position is only known once the client
 * section has been measured. Sync_Response_Old handles the three-byte-header layout and also
 * forwards each stored log row to TransferDB. Both methods use the Context stored by the
 * constructor or singleton, so one of those must run first, and both share the static FID and name
 * buffers. Get_SN_Addr reads the reply's last log serial through GlobalVar.OffSet, which
 * Sync_Response1 sets.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

public class Sync_Response {

	/**
	 * Scratch buffer for the 16-byte FID of the client record being parsed; both sync methods
	 * replace it with a fresh array before their client loop, so its contents only mean something
	 * during one call.
	 */
	private static byte[] new_FID = new byte[16];
	/**
	 * Scratch buffer for a client's name bytes; only the first name-length bytes are copied out of
	 * it, so leftovers from a longer earlier name never reach the stored name, and its 16 slots
	 * bound the name length a record may declare.
	 */
	private static byte[] ClientUserNM = new byte[16];
	/**
	 * Holds the millisecond time of the last log record processed by the latest sync, in a
	 * one-slot array so other classes can read it after the call returns.
	 */
	public static long[] NowTime = new long[1];
	/**
	 * Shared by all static methods for database and resource access; every constructor call
	 * overwrites it, so the most recently constructed instance decides which Context is used.
	 */
	private static Context mContext;
	private static Sync_Response mInstance = null;

	public Sync_Response(Context context) {
		mContext = context;
	}

	/**
	 * Creates the instance on the first call only; later calls return it and leave the stored
	 * Context unchanged.
	 */
	public static Sync_Response singleton(Context context) {
		if (mInstance == null)
			mInstance = new Sync_Response(context);
		return mInstance;
	}

	/**
	 * Returns the serial of the last log in a reply as first serial plus log count minus one; e.g.
	 * first serial 100 with 5 logs gives 104. The byte at OffSet+20 locates the four-byte first
	 * serial at that value plus OffSet+18, and the first serial is also appended to Input.txt.
	 */
	public static int Get_SN_Addr(byte[] Code) {
		int LogQty = 0;
		int SN_int = 0;
		byte[] SN_IndexAddr = new byte[4];
		byte[] StartLogSN = new byte[4];

		// Only the last slot of the four-byte buffer is filled, so the position comes from a
		// single reply byte.
		SN_IndexAddr[3] = Code[GlobalVar.OffSet + 20];
		SN_int = (int) String_Byte.BytesToInt(SN_IndexAddr);

		StartLogSN[0] = Code[SN_int + 18 + GlobalVar.OffSet];
		StartLogSN[1] = Code[SN_int + 19 + GlobalVar.OffSet];
		StartLogSN[2] = Code[SN_int + 20 + GlobalVar.OffSet];
		StartLogSN[3] = Code[SN_int + 21 + GlobalVar.OffSet];

		byte[] lenBytes = new byte[2];
		// The count sits in the low slot of a two-byte buffer, so it never exceeds what one byte
		// holds.
		lenBytes[1] = Code[GlobalVar.OffSet + 19];
		LogQty = String_Byte.convertByteToInt(lenBytes);

		int StartLogSN_int = (int) String_Byte.BytesToInt(StartLogSN);
		file_stream.writeText_continue("Info", "Input.txt", "LogSN : " + Integer.toString(StartLogSN_int) + "\n", true);
		return (int) String_Byte.BytesToInt(StartLogSN) + LogQty - 1;
	}

	/**
	 * Applies one sync reply for device NowDID to the database and always returns false. Client
	 * records start at payload offset 21, followed by the four-byte first log serial and then
	 * six-byte log records. Each client's variable part is added to total_len so the next header
	 * index stays correct, and the log loop does the same for events that carry extra bytes.
	 */
	public static boolean Sync_Response1(byte[] Code, byte[] NowDID, String JoinTime, boolean Return_Log, int CodeOffSet) throws Exception {
		String selectQuery = "";

		// Start of the sync payload in Code
		int OffSet = 14;
		// GlobalVar.OffSet is set too, so Get_SN_Addr reads from the same payload start.
		GlobalVar.OffSet = 14;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder EventCode = new StringBuilder();
		String DID_Str = String_Byte.bytArrayToHex(NowDID);
		long long_cardTime = 0;

		String NowDID_Str = String_Byte.bytArrayToHex(NowDID);
		SQLiteDatabase W_db = new API_DBHelper(mContext).getWritableDatabase();
		Cursor Log_cursor = W_db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DID_Str= ?", new String[] { NowDID_Str });
		Log_cursor.moveToFirst();
		Log_cursor.close();

		// The newest stored log time for this device becomes the fallback for records that arrive
		// with a zero timestamp; a value of "0" or one starting with 1970 is not taken, leaving
		// the fallback at 0.
		Log_cursor = W_db.rawQuery("SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ", new String[] { NowDID_Str });
		Log_cursor.moveToFirst();
		if (Log_cursor.getCount() > 0)
			if (!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0, 4).equals("1970"))
				long_cardTime = Long.valueOf(Log_cursor.getString(1));
		Log_cursor.close();

		// ClientQty is the single byte at payload offset 18 and LogQty the byte at offset 19.
		int ClientQty = Code[OffSet + 18];
		int[] dims = new int[2];
		byte[] lenBytes = new byte[2];
		lenBytes[1] = Code[OffSet + 19];
		int LogQty = String_Byte.convertByteToInt(lenBytes);

		byte[] DID_FID_SN_Changed = new byte[1];
		byte[] Entry_ctrl_byte = new byte[1];
		byte[] Entry_ctrl_byte_ext = new byte[1];
		byte[] Mask = new byte[1];
		byte[] MaskExt = new byte[1];
		dims[0] = LogQty;
		dims[1] = 16;
		// One 16-byte row per announced log is allocated, since each failure event copies 16 bytes
		// here and BlackQty counts the rows used.
		byte[][] Black_FID = new byte[dims[0]][dims[1]];
		byte[] ClientUserNM_len = new byte[1];
		int bit7 = 0x40;
		int total_len = 0;
		String ExistSN_Str;
		String PhoneType;
		String CustomerModal;
		// Hex FIDs are stored by client index, so at most 16 client records fit in one reply.
		String[] new_FID_Str = new String[16];
		Infos mInfos;
		String NickNM = "";
		String GetValue;
		int Seq_NO = 0;
		boolean Accee_Flag = false;

		Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and SN_Str=?", new String[] { NowDID_Str, "00" });
		Client_cursor.moveToFirst();
		Client_cursor.close();

		// Fresh buffers per call keep bytes from a previous sync out of this one.
		new_FID = new byte[16];
		ClientUserNM = new byte[16];
		byte[] AccessCode = new byte[16];
		if (ClientQty != 0) {
			int bitDelete = 1;
			int bitCard = 32;
			int bitPassword = 8;
			int bitFingerPrint = 4;
			// Protocol 4 and later use five header bytes per client (serial, mask, entry control,
			// extended mask, extended entry control); older devices use three.
			if (GlobalVar.DeviceProtocol >= 4) {
				for (int i = 0; i < ClientQty; i++) {
					// Header indices combine five bytes per earlier client with total_len, the
					// summed variable parts of earlier clients. With protocol 5 and a six-byte
					// name, the first header sits at 35, its variable part ends at 82, and the
					// second header starts at 1*5+21+43+14 = 83.
					DID_FID_SN_Changed[0] = Code[i * 5 + 21 + total_len + OffSet];
					Mask[0] = Code[i * 5 + 22 + total_len + OffSet];
					Entry_ctrl_byte[0] = Code[i * 5 + 23 + total_len + OffSet];
					MaskExt[0] = Code[i * 5 + 24 + total_len + OffSet];
					Entry_ctrl_byte_ext[0] = Code[i * 5 + 25 + total_len + OffSet];
					Accee_Flag = false;
					NickNM = "";
					// Only when bit 0x40 is set in both the mask and the entry control byte does
					// the record carry a FID, name and access code; otherwise the client
					// contributes just its header bytes.
					if ((Mask[0] & bit7) == bit7 && (Entry_ctrl_byte[0] & bit7) == bit7) {
						for (int j = 0; j < 16; j++)
							new_FID[j] = Code[i * 5 + 26 + j + total_len + OffSet];
						ClientUserNM_len[0] = Code[i * 5 + 42 + total_len + OffSet];
						for (int j = 0; j < ClientUserNM_len[0]; j++)
							ClientUserNM[j] = Code[i * 5 + 43 + j + total_len + OffSet];
						for (int j = 0; j < 16; j++)
							AccessCode[j] = Code[i * 5 + j + 43 + ClientUserNM_len[0] + total_len + OffSet];
						// Protocol 5 adds a four-byte sequence number after the access code, so
						// total_len grows by four more for each such client.
						if (GlobalVar.DeviceProtocol >= 5) {
							byte[] Seq_NO_byte = new byte[4];
							for (int j = 0; j < 4; j++)
								Seq_NO_byte[j] = Code[i * 5 + j + 43 + 16 + ClientUserNM_len[0] + total_len + OffSet];
							Seq_NO = (int) String_Byte.BytesToInt(Seq_NO_byte);
							total_len = total_len + 16 + 1 + ClientUserNM_len[0] + 16 + 4;
						} else
							total_len = total_len + 16 + 1 + ClientUserNM_len[0] + 16;
						new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);
						String Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
						PhoneType = "";
						// A phone type is flagged only when bit 1 is set in both extended bytes.
						if ((MaskExt[0] & 1) == 1 && (Entry_ctrl_byte_ext[0] & 1) == 1)
							PhoneType = "Q";
						// In this branch existing clients are matched by device and FID, not by
						// serial.
						Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] { NowDID_Str, new_FID_Str[i] });
						LogShow.Log_Show("SN: ", Id_NO);
						Client_cursor.moveToFirst();
						int UserNM_len = ClientUserNM_len[0];
						byte[] GetNameByte = new byte[UserNM_len];
						for (int k = 0; k < UserNM_len; k++)
							GetNameByte[k] = ClientUserNM[k];
						// Only the declared number of name bytes is decoded, and surrounding
						// whitespace is trimmed.
						String getName = new String(GetNameByte).trim();
						String ClientType;
						// Type precedence is card (bit 32), password (bit 8), fingerprint (bit 4),
						// then the phone flag, with M as fallback; a byte with several bits set
						// takes the first match.
						if ((Entry_ctrl_byte[0] & bitCard) == bitCard) {
							ClientType = "C";
						} else if ((Entry_ctrl_byte[0] & bitPassword) == bitPassword)
							ClientType = "P";
						else if ((Entry_ctrl_byte[0] & bitFingerPrint) == bitFingerPrint)
							ClientType = "F";
						else if (PhoneType.equals("Q"))
							ClientType = "Q";
						else
							ClientType = "M";
						// The nickname is looked up by FID across all devices, so a nickname
						// stored under another device is reused here.
						Cursor Name_cursor = W_db.rawQuery("SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='" + new_FID_Str[i] + "'", null);
						if (Name_cursor.getCount() > 0) {
							Name_cursor.moveToFirst();
							NickNM = Name_cursor.getString(0);
						}
						Name_cursor.close();
						// A cleared bit 0 in the entry control byte marks the client as removed:
						// rows keyed by this serial are dropped and a tbDeleteList entry keeps its
						// name so later logs for the serial can still be labelled.
						if ((Entry_ctrl_byte[0] & bitDelete) == 0) {
							selectQuery = "Delete from tbDeviceList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
							API_DBHelper.appendDeleteList(getName, DID_Str, Id_NO, new_FID_Str[i], "", W_db, "tbDeleteList");
							selectQuery = "Delete from tbClientList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
						} else if (Client_cursor.getCount() == 0) {
							// A FID not yet stored is added as a new client; any row still holding
							// the same serial is removed first so the serial maps to one client.
							GlobalVar.ErrorStatus = "AddNewClient";
							W_db.execSQL("Delete from tbClientList where DID_Str='" + NowDID_Str + "' and SN_Str='" + Id_NO + "'");
							mInfos = Infos.singleton(mContext);
							int CommSN = mInfos.getCommSN(DID_Str);
							int ClientSN = mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
							// The device counter only moves forward: stored 7 with Seq_NO 9 gives
							// 9, while stored 9 with Seq_NO 7 keeps 9.
							if (Seq_NO >= CommSN)
								CommSN = Seq_NO;
							Accee_Flag = true;
							API_DBHelper.appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", new_FID,
									new_FID_Str[i], ClientType, null, null, null, 0, 0, "", "", "", "1", CommSN, "1", "1", W_db, "tbClientList");

							// The owner row (serial 00) of this device is marked unread to flag
							// the change.
							ContentValues data_client = new ContentValues();
							data_client.put("Unread", "1");
							W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str='00'", new String[] { DID_Str });

							ContentValues data_client1 = new ContentValues();
							data_client1.put("CommSeq_SN", CommSN);
							W_db.update("tbDeviceList", data_client1, "DID_Str= ? ", new String[] { DID_Str });

							Cursor access_cursor;
							String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
							access_cursor = W_db.rawQuery(SQLStr, null);
							// Access rights are replaced as a whole: existing rows for this device
							// and FID are deleted before the 16 access bytes are converted into
							// new rows.
							W_db.execSQL("Delete from tbAccessRight where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
							AccessRight.ByteToDBAccess(AccessCode, new byte[] {}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "", W_db);
							access_cursor.close();
						} else {
							// For a known FID the name is refreshed and access rights rewritten;
							// Accee_Flag is raised only when the reply's sequence number is at
							// least the client's stored one.
							mInfos = Infos.singleton(mContext);
							int CommSN = mInfos.getCommSN(DID_Str);
							int ClientSN = mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);

							if (Seq_NO >= CommSN)
								CommSN = Seq_NO;

							if (Seq_NO >= ClientSN)
								Accee_Flag = true;
							ContentValues data_client = new ContentValues();
							data_client.put("UserName", getName);
							// A lower-cased device name becomes the nickname only when no nickname
							// was found.
							if (NickNM.equals(""))
								data_client.put("Nick_UserNM", getName.toLowerCase());
							// Column 17 holds the stored type; a stored Q is rewritten as M.
							if (Client_cursor.getString(17).equals("Q"))
								data_client.put("IsCard", "M");

							W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str=?", new String[] { DID_Str, new_FID_Str[i] });
							data_client.clear();
							data_client.put("CommSeq_SN", CommSN);
							W_db.update("tbDeviceList", data_client, "DID_Str= ?", new String[] { DID_Str });

							W_db.execSQL("Delete from tbAccessRight where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
							AccessRight.ByteToDBAccess(AccessCode, new byte[] {}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "", W_db);
							// 檢查SN是否相同
							ExistSN_Str = Client_cursor.getString(13);
							// The first two hex characters of the device ID are compared with 04,
							// which keeps the stored row even when serials differ.
							CustomerModal = DID_Str.substring(0, 2);
							// 如果原本的SN與新取得的SN不吻合，而且不是客模，那就把原本的資料庫刪除再建新資料
							if (!ExistSN_Str.equals(Id_NO) && !CustomerModal.equals("04")) {
								// Both the row with this FID and any row with the new serial are
								// dropped, then the client is re-added with counters reread from
								// Infos.
								W_db.execSQL("Delete from tbClientList where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
								selectQuery = "Delete from tbClientList where DID_Str='" + NowDID_Str + "' and SN_Str='" + Id_NO + "'";
								W_db.execSQL(selectQuery);

								CommSN = mInfos.getCommSN(DID_Str);
								ClientSN = mInfos.getClientSeqNObyFID(DID_Str, new_FID_Str[i]);
								if (Seq_NO >= CommSN)
									CommSN = Seq_NO;
								API_DBHelper.appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", new_FID,
										new_FID_Str[i], ClientType, null, null, null, 0, 0, "", "", "", "1", CommSN, "1", "1", W_db, "tbClientList");
								ContentValues data_client1 = new ContentValues();
								data_client1.put("Unread", "1");
								W_db.update("tbClientList", data_client1, "DID_Str= ? and SN_Str='00'", new String[] { DID_Str });
								ContentValues data_client2 = new ContentValues();
								data_client2.put("CommSeq_SN", CommSN);
								W_db.update("tbDeviceList", data_client2, "DID_Str= ?", new String[] { DID_Str });
								Cursor access_cursor;
								String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
								access_cursor = W_db.rawQuery(SQLStr, null);
								W_db.execSQL("Delete from tbAccessRight where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
								AccessRight.ByteToDBAccess(AccessCode, new byte[] {}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "", W_db);
								access_cursor.close();
							}
						}
						// Clients still present have their nickname, or the device name when none
						// exists, written into every row with their FID in this device's tbLog_
						// table.
						if ((Entry_ctrl_byte[0] & bitDelete) != 0) {
							ContentValues data_log = new ContentValues();
							if (NickNM.equals(""))
								data_log.put("UserNM", getName);
							else
								data_log.put("UserNM", NickNM);
							W_db.update("tbLog_" + DID_Str, data_log, "FID_Str=?", new String[] { new_FID_Str[i] });
						}
						// InsertAccessDB runs once, after the last client index, with that
						// client's IDs.
						if (i == ClientQty - 1)
							AccessRight.InsertAccessDB(DID_Str, new_FID_Str[i], DID_FID_SN_Changed, mContext);
						// AccessStatus becomes 1 only when the sequence check passed and bit 2 is
						// set in both extended bytes.
						if (Accee_Flag)
							if ((MaskExt[0] & 2) == 2 && (Entry_ctrl_byte_ext[0] & 2) == 2) {
								ContentValues data_device = new ContentValues();
								data_device.put("AccessStatus", "1");
								W_db.update("tbAccessRight", data_device, "DID_Str=? and FID_Str= ?", new String[] { DID_Str, new_FID_Str[i] });
							}
						Client_cursor.close();
					}
				}
			} else
				for (int i = 0; i < ClientQty; i++) {
					NickNM = "";
					// Three header bytes per client here; the extended bytes are never read in
					// this branch and stay zero, so PhoneType never becomes Q and untyped clients
					// fall back to M.
					DID_FID_SN_Changed[0] = Code[i * 3 + 21 + total_len + OffSet];
					Mask[0] = Code[i * 3 + 22 + total_len + OffSet];
					Entry_ctrl_byte[0] = Code[i * 3 + 23 + total_len + OffSet];
					if ((Mask[0] & bit7) == bit7 && (Entry_ctrl_byte[0] & bit7) == bit7) {
						for (int j = 0; j < 16; j++)
							new_FID[j] = Code[i * 3 + 24 + j + total_len + OffSet];
						ClientUserNM_len[0] = Code[i * 3 + 40 + total_len + OffSet];
						for (int j = 0; j < ClientUserNM_len[0]; j++)
							ClientUserNM[j] = Code[i * 3 + 41 + j + total_len + OffSet];
						for (int j = 0; j < 16; j++)
							AccessCode[j] = Code[i * 3 + j + 41 + ClientUserNM_len[0] + total_len + OffSet];
						// No sequence number exists in this layout: each client adds FID, length
						// byte, name and access code to total_len.
						total_len = total_len + 16 + 1 + ClientUserNM_len[0] + 16;
						new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);
						String Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
						PhoneType = "";
						if ((MaskExt[0] & 1) == 1 && (Entry_ctrl_byte_ext[0] & 1) == 1)
							PhoneType = "Q";
						Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] { NowDID_Str, new_FID_Str[i] });
						Client_cursor.moveToFirst();
						int UserNM_len = ClientUserNM_len[0];
						byte[] GetNameByte = new byte[UserNM_len];
						for (int k = 0; k < UserNM_len; k++)
							GetNameByte[k] = ClientUserNM[k];
						String getName = new String(GetNameByte).trim();
						String ClientType;
						if ((Entry_ctrl_byte[0] & bitCard) == bitCard) {
							ClientType = "C";
						} else if ((Entry_ctrl_byte[0] & bitPassword) == bitPassword)
							ClientType = "P";
						else if ((Entry_ctrl_byte[0] & bitFingerPrint) == bitFingerPrint)
							ClientType = "F";
						else if (PhoneType.equals("Q"))
							ClientType = "Q";
						else
							ClientType = "M";
						Cursor Name_cursor = W_db.rawQuery("SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='" + new_FID_Str[i] + "'", null);
						if (Name_cursor.getCount() > 0) {
							Name_cursor.moveToFirst();
							NickNM = Name_cursor.getString(0);
						}
						Name_cursor.close();
						if ((Entry_ctrl_byte[0] & bitDelete) == 0) {
							selectQuery = "Delete from tbDeviceList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
							// 如果沒有暱稱，就帶預設的名字
							if (NickNM.equals(""))
								NickNM = getName;
							API_DBHelper.appendDeleteList(NickNM, DID_Str, Id_NO, new_FID_Str[i], "", W_db, "tbDeleteList");
							selectQuery = "Delete from tbClientList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
						} else if (Client_cursor.getCount() == 0) {
							selectQuery = "Delete from tbDeviceList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
							selectQuery = "Delete from tbClientList where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
							W_db.execSQL(selectQuery);
							// A new name that equals an existing name or nickname on this device
							// gets a suffix: names starting with it are counted and (count+1)
							// appended, so with Tom and Tom(2) present the new name is Tom(3),
							// then passed through String_Byte.GetByte with 16.
							String SQLStr = "SELECT UserName, NickNM FROM tbClientList where (UserName =? or NickNM=?) and DID_Str=?";
							Cursor Name_cursor1 = W_db.rawQuery(SQLStr, new String[] { getName.trim(), getName.trim(), DID_Str });
							Name_cursor1.moveToFirst();
							if (Name_cursor1.getCount() > 0) {
								Name_cursor1.close();
								String[] SqlPara = { getName.trim() + "%" };
								Name_cursor1 = W_db.rawQuery("SELECT UserName, NickNM FROM tbClientList where (UserName like ? or NickNM like ?) and DID_Str=? order by UserName DESC",
										new String[] { SqlPara[0], SqlPara[0], DID_Str });
								Name_cursor1.moveToFirst();
								if (Name_cursor1.getCount() > 0) {
									int NM_Count = Name_cursor1.getCount();
									getName = String_Byte.GetByte(getName.trim() + "(" + Integer.toString(NM_Count + 1) + ")", 16);
								}
							}
							Name_cursor1.close();
							Client_cursor.close();
							GlobalVar.ErrorStatus = "AddNewClient";
							mInfos = Infos.singleton(mContext);
							// In this layout the counter is the stored value plus one, not taken
							// from the reply.
							int CommSN = mInfos.getCommSN(DID_Str) + 1;
							API_DBHelper.appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", new_FID,
									new_FID_Str[i], ClientType, null, null, null, 0, 0, "", "", "", "1", CommSN, "1", "1", W_db, "tbClientList");

							ContentValues data_client = new ContentValues();
							data_client.put("Unread", "1");
							W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str='00'", new String[] { DID_Str });

							ContentValues data_client1 = new ContentValues();
							data_client1.put("CommSeq_SN", CommSN);
							W_db.update("tbDeviceList", data_client1, "DID_Str= ? ", new String[] { DID_Str });

							Cursor access_cursor;
							SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
							access_cursor = W_db.rawQuery(SQLStr, null);
							W_db.execSQL("Delete from tbAccessRight where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
							AccessRight.ByteToDBAccess(AccessCode, new byte[] {}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "", W_db);
							access_cursor.close();
						} else {
							// A known client is updated by serial rather than FID, with name, type
							// and the incremented counter.
							mInfos = Infos.singleton(mContext);
							int CommSN = mInfos.getCommSN(DID_Str) + 1;
							ContentValues data_client = new ContentValues();
							data_client.put("UserName", getName);
							data_client.put("IsCard", ClientType);
							if (Client_cursor.getString(17).equals("Q"))
								data_client.put("IsCard", "M");
							data_client.put("CommSeq_SN", CommSN);
							W_db.update("tbClientList", data_client, "DID_Str=? and SN_Str=?", new String[] { DID_Str, Id_NO });
							data_client.clear();
							data_client.put("CommSeq_SN", CommSN);
							W_db.update("tbDeviceList", data_client, "DID_Str= ? ", new String[] { DID_Str });
							W_db.execSQL("Delete from tbAccessRight where DID_Str='" + NowDID_Str + "' and FID_Str='" + new_FID_Str[i] + "'");
							AccessRight.ByteToDBAccess(AccessCode, new byte[] {}, DID_Str, new_FID_Str[i], DID_FID_SN_Changed, "", W_db);
						}
						// Here every parsed client, deleted ones included, has its nickname or
						// name written into tbLog rows carrying its FID.
						ContentValues data_log = new ContentValues();
						if (NickNM.equals(""))
							data_log.put("UserNM", getName);
						else
							data_log.put("UserNM", NickNM);
						W_db.update("tbLog", data_log, "FID_Str=?", new String[] { new_FID_Str[i] });
						if (i == ClientQty - 1)
							AccessRight.InsertAccessDB(DID_Str, new_FID_Str[i], DID_FID_SN_Changed, mContext);
					}
				}
			// When the device row has Otp1 set to 1, the client list is also handed to OTA_Sync
			// after the client section.
			selectQuery = "SELECT Otp1 from tbDeviceList where DID_Str= ?";
			Cursor device_cursor = W_db.rawQuery(selectQuery, new String[] { DID_Str });
			device_cursor.moveToFirst();
			if (device_cursor.getCount() > 0 && device_cursor.getString(0).equals("1"))
				OTA_Sync.OTA_Sync_Client(mContext, DID_Str);
			device_cursor.close();
		}
		// total_len now becomes the offset from the payload start just past the four-byte first
		// log serial: headers, variable parts, 21 lead bytes and 4. With no clients it is 25, so
		// the serial is read from Code[35..38] and the first log record starts at Code[39].
		if (GlobalVar.DeviceProtocol >= 4)
			total_len = ClientQty * 5 + total_len + 21 + 4;
		else
			total_len = ClientQty * 3 + total_len + 21 + 4;
		ContentValues data_cur = new ContentValues();
		data_cur.put("HideLock", "1");
		// HideLock is set on every sync, and placeholder log serials of -2 are moved to -1.
		W_db.update("tbDeviceList", data_cur, "DID_Str=?", new String[] { DID_Str });
		data_cur.clear();
		data_cur.put("LogSN", "-1");
		W_db.update("tbLog", data_cur, "DID_Str=? and LogSN='-2'", new String[] { DID_Str });
		int RecordLogSN = 0;
		int nowStartLogSN = 0;
		if (LogQty != 0) {
			// The first serial is read only when there are no clients or the reply reaches the
			// serial field; otherwise RecordLogSN stays 0. Record i is later stored as
			// RecordLogSN-LogQty+i+1, which equals first serial plus i, e.g. 100, 101, 102 for
			// three logs starting at 100.
			if (ClientQty == 0 || Code.length >= total_len - 1 + OffSet) {
				byte[] StartLogSN = new byte[4];
				StartLogSN[0] = Code[total_len - 4 + OffSet];
				StartLogSN[1] = Code[total_len - 3 + OffSet];
				StartLogSN[2] = Code[total_len - 2 + OffSet];
				StartLogSN[3] = Code[total_len - 1 + OffSet];
				nowStartLogSN = (int) String_Byte.BytesToInt(StartLogSN);
				RecordLogSN = (int) String_Byte.BytesToInt(StartLogSN) + LogQty - 1;
			}
		}
		// Both serials go to LogSN.txt and the whole reply, in hex, to TempSync.txt.
		file_stream.writeText_continue("Info", "LogSN.txt", "nowStartLogSN : " + Integer.toString(nowStartLogSN) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt", "RecordLogSN : " + Integer.toString(RecordLogSN) + "\n", true);
		String UserNM = "";
		byte[] DID_FID_SN_Log = new byte[1];
		long[] LogTime = new long[1];
		byte[] LogEvent;
		byte[] temp_time = new byte[4];
		byte[] GIN_fail = new byte[1];
		GIN_fail[0] = 24;
		byte[] GIN_nonExist = new byte[1];
		GIN_nonExist[0] = 25;
		byte[] Unkown_Card = new byte[1];
		Unkown_Card[0] = 26;
		byte[] Zero = new byte[1];
		int BlackQty = 0;
		long KeepTime = 0;
		boolean ShowADC = false;
		String temp_Str = String_Byte.bytArrayToHex_Split(Code);
		file_stream.writeText_continue("Info", "TempSync.txt", "SyncData: " + temp_Str + "\n", true);
		if (LogQty != 0) {
			for (int i = 0; i < LogQty; i++) {
				UserNM = "";
				// Each log record is six bytes: client serial, event code, then a four-byte time
				// in seconds that is converted to milliseconds below.
				DID_FID_SN_Log[0] = Code[i * 6 + total_len + OffSet];

				LogEvent = new byte[4];
				LogEvent[3] = Code[total_len + 1 + i * 6 + OffSet];
				// Event 12 is read as state 1 before LogState is taken.
				if (LogEvent[3] == 12)
					LogEvent = new byte[] { 0, 0, 0, 1 };
				int LogState = (int) String_Byte.BytesToInt(LogEvent);
				for (int j = 0; j < 4; j++)
					temp_time[j] = Code[total_len + 2 + i * 6 + j + OffSet];
				LogTime[0] = String_Byte.BytesToInt(temp_time);
				LogTime[0] *= 1000;
				byte[] TagTime = new byte[1];
				// A zero time is replaced by the later of the stored fallback and the previous
				// record's time: with fallback 5000 and previous 8000 the record gets 8000,
				// keeping zero-time entries in order.
				if (LogTime[0] == TagTime[0]) {
					if (long_cardTime > KeepTime)
						LogTime[0] = long_cardTime;
					else
						LogTime[0] = KeepTime;
				} else
					EventCode.append(df.format(new Date(LogTime[0])) + " ");
				KeepTime = LogTime[0];
				String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
				selectQuery = "select * from tbClientList" + " where DID_Str=? and SN_Str=?";
				Client_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
				String Now_FID_Str = "";
				Client_cursor.moveToFirst();
				// For events 14, 22, 66 and 67 with a nonzero serial the name and FID come from
				// tbDeleteList, falling back to the client row; other events use the nickname in
				// column 8, or the name in column 4 when that is empty.
				if (Client_cursor.getCount() > 0) {
					if (LogEvent[3] == 14 || LogEvent[3] == 22 || LogEvent[3] == 66 || LogEvent[3] == 67) {
						if (DID_FID_SN_Log[0] != Zero[0]) {
							selectQuery = "select * from tbDeleteList" + " where DID_Str=? and SN_Str=?";
							Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
							if (Delete_cursor.getCount() > 0) {
								Delete_cursor.moveToFirst();
								UserNM = Delete_cursor.getString(1);
								Now_FID_Str = Delete_cursor.getString(4);
							} else {
								selectQuery = "select * from tbClientList" + " where DID_Str=? and SN_Str=?";
								Cursor Delete_cursor1 = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
								Delete_cursor1.moveToFirst();
								if (Delete_cursor1.getCount() > 0) {
									UserNM = Delete_cursor1.getString(4);
									Now_FID_Str = Delete_cursor1.getString(16);
								}
								Delete_cursor1.close();
							}
							Delete_cursor.close();
						}
					} else {
						UserNM = Client_cursor.getString(8);
						Now_FID_Str = Client_cursor.getString(16);
						if (UserNM.equals(""))
							UserNM = Client_cursor.getString(4);
					}
				} else if (DID_FID_SN_Log[0] != Zero[0]) {
					// A serial with no client row is resolved from the newest matching
					// tbDeleteList row; event 22 keeps the name empty.
					selectQuery = "select * from tbDeleteList" + " where DID_Str=? and SN_Str=?";
					Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
					if (Delete_cursor.getCount() > 0) {
						Delete_cursor.moveToLast();
						if (LogEvent[3] != 22)
							UserNM = Delete_cursor.getString(1);
						Now_FID_Str = Delete_cursor.getString(4);
						W_db.execSQL(selectQuery);
					}
					Delete_cursor.close();
				}
				Client_cursor.close();
				// These three events carry 16 extra bytes after their six-byte record; the bytes
				// are kept in Black_FID and total_len grows by 16 so the next record's index skips
				// them.
				if (LogEvent[3] == GIN_fail[0] || LogEvent[3] == GIN_nonExist[0] || LogEvent[3] == Unkown_Card[0]) {
					for (int k = 0; k < 16; k++)
						Black_FID[BlackQty][k] = Code[total_len + 6 + i * 6 + k + OffSet];
					BlackQty = BlackQty + 1;
					total_len = total_len + 16;
				}
				// Without a known FID the hex serial is stored in its place.
				if (Now_FID_Str.equals(""))
					Now_FID_Str = SN_Str;

				// Events 0x81 and 0xd are never stored.
				if (LogEvent[3] != (byte) 0x81) {
					if (LogEvent[3] != (byte) 0xd) {
						// A record is inserted only when tbLog_ for this device has no row with
						// its serial, so replaying the same reply adds no duplicates.
						String SQL_str = "select LogSN from tbLog_" + DID_Str + " where LogSN='" + Integer.toString(RecordLogSN - LogQty + i + 1) + "'";
						Log_cursor = W_db.rawQuery(SQL_str, null);
						if (Log_cursor.getCount() == 0) {
							// Several events are stored without a user name, and event 32 uses the
							// all-clients text resource.
							if (LogEvent[3] == 82 || LogEvent[3] == 83 || LogEvent[3] == 84)
								UserNM = "";
							else if (LogEvent[3] == 68)
								UserNM = "";
							else if (LogEvent[3] == 69)
								UserNM = "";
							else if (LogEvent[3] == 70)
								UserNM = "";
							else if (LogEvent[3] == 72)
								UserNM = "";
							else if (LogEvent[3] == 73)
								UserNM = "";
							else if (LogEvent[3] == 74)
								UserNM = "";
							else if (LogEvent[3] == 32)
								UserNM = mContext.getString(R.string.Tran_log_all_client);
							if (LogEvent[3] == 12)
								LogEvent = new byte[] { 0, 0, 0, 1 };
							// The row goes into tbLog with serial first plus i, and MoveOTA_SN is
							// then called on the per-device table with the same serial and time.
							API_DBHelper.appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str, RecordLogSN - LogQty + i + 1, NickNM, "", "0", W_db, "tbLog");
							Log_Service.MoveOTA_SN("tbLog_" + DID_Str, RecordLogSN - LogQty + i + 1, LogTime[0], W_db, mContext);
							// Event 14 removes the serial's tbDeleteList entry once the deletion
							// is logged.
							if (LogEvent[3] == 14) {
								selectQuery = "Delete from tbDeleteList where DID_Str='" + NowDID_Str + "' and SN_Str='" + SN_Str + "'";
								W_db.execSQL(selectQuery);
							}
							ShowADC = true;
						}
						Log_cursor.close();
					}
				}
			}
			// NowTime keeps the time of the last record, including a zero time replaced by the
			// fallback.
			NowTime[0] = LogTime[0];
		}

		ContentValues data_device = new ContentValues();
		// Get LowBattery
		GlobalVar.MK_lowBattery = Code[GlobalVar.MimeType.length() + 3] & 0xC0;
		if (GlobalVar.MK_lowBattery == 0)
			GlobalVar.MK_lowBattery = 4;
		else if (GlobalVar.MK_lowBattery == 64)
			GlobalVar.MK_lowBattery = 3;
		else if (GlobalVar.MK_lowBattery == 128)
			GlobalVar.MK_lowBattery = 2;
		else if (GlobalVar.MK_lowBattery == 192)
			GlobalVar.MK_lowBattery = 1;

		// Battery level and ADC value go to ADC_Value.txt only when at least one log row was
		// inserted.
		if (ShowADC) {
			GetValue = Integer.toString(GlobalVar.MK_lowBattery) + ", " + Integer.toString(GlobalVar.ADC_Value);
			file_stream.writeText_continue("Info", "ADC_Value.txt", MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ": " + GetValue + "\n", true);
		}
		data_device.put("MimeType", GlobalVar.MimeType);

		data_device.put("LowBattery", Integer.toString(GlobalVar.MK_lowBattery));

		// The OTA lock flag on the device row mirrors GlobalVar.OTA_Enable.
		if (GlobalVar.OTA_Enable)
			data_device.put("OTA_Lock", "1");
		else
			data_device.put("OTA_Lock", "0");

		W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[] { DID_Str });
		// PhoneClient is reset to 0 when the device has no non-owner client of type M, O, P or Q;
		// it is never set to 1 here.
		selectQuery = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P' or IsCard='Q')" + " and SN_Str<>'00' and DID_Str='" + DID_Str + "'";
		Cursor phone_cursor = W_db.rawQuery(selectQuery, null);
		if (phone_cursor.getCount() == 0) {
			ContentValues data_device1 = new ContentValues();
			data_device1.put("PhoneClient", "0");
			W_db.update("tbDeviceList", data_device1, "DID_Str=?", new String[] { DID_Str });
		}
		phone_cursor.close();

		// The shared log counter grows by every log announced in the reply, whether inserted or
		// not.
		API_Device_Oriented.GetLogQty += LogQty;

		return false;
	}

	/**
	 * Parser for the three-byte client layout that also forwards each new log row to TransferDB,
	 * returning the last record's user name as bytes. It reads GlobalVar.OffSet without setting
	 * it, so the caller must set the payload start first.
	 */
	public static byte[] Sync_Response_Old(byte[] Code, byte[] NowDID) throws Exception {

		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder EventCode = new StringBuilder();
		String DID_Str = String_Byte.bytArrayToHex(NowDID);
		String JoinTime = new String();
		long long_cardTime = 0;

		SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();

		// The fallback time comes from the newest usable row in tbLog across all devices; setting
		// i to the row count ends the scan at the first match.
		Cursor Log_cursor = W_db.rawQuery("SELECT * FROM tbLog order by EventTime Desc", null);

		Log_cursor.moveToFirst();
		for (int i = 0; i < Log_cursor.getCount(); i++) {
			if (!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0, 4).equals("1970")) {
				String tempTime = Log_cursor.getString(1);
				long_cardTime = Long.valueOf(tempTime);
				i = Log_cursor.getCount();
			}
			Log_cursor.moveToNext();
		}

		int total_len;
		int ClientQty = Code[GlobalVar.OffSet + 18];
		int RecordLogSN = 0;
		int[] dims = new int[2];
		byte[] lenBytes = new byte[2];
		lenBytes[1] = Code[GlobalVar.OffSet + 19];
		int LogQty = String_Byte.convertByteToInt(lenBytes);
		byte[] DID_FID_SN_Changed = new byte[1];
		byte[] Entry_ctrl_byte = new byte[1];
		byte[] Mask = new byte[1];
		dims[0] = LogQty;
		dims[1] = 16;
		byte[][] Black_FID = new byte[dims[0]][dims[1]];
		byte[] ClientUserNM_len = new byte[1];
		int bit7 = 0x40;
		total_len = 0;
		String Id_NO;
		String UserNM = "";
		String getName;
		int UserNM_len;
		String SN_Str;
		String[] new_FID_Str = new String[16];
		String selectQuery;
		Cursor Name_cursor;
		String NickNM = "";
		String NowDID_Str = String_Byte.bytArrayToHex(NowDID);

		Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and SN_Str=?", new String[] { NowDID_Str, "00" });
		Client_cursor.moveToFirst();

		new_FID = new byte[16];
		ClientUserNM = new byte[16];
		if (ClientQty != 0) {
			int bitDelete = 1;
			int bitCard = 32;
			int bitPassword = 8;
			for (int i = 0; i < ClientQty; i++) {
				NickNM = "";
				DID_FID_SN_Changed[0] = Code[i * 3 + 21 + total_len + GlobalVar.OffSet];
				Mask[0] = Code[i * 3 + 22 + total_len + GlobalVar.OffSet];
				Entry_ctrl_byte[0] = Code[i * 3 + 23 + total_len + GlobalVar.OffSet];
				if ((Mask[0] & bit7) == bit7 && (Entry_ctrl_byte[0] & bit7) == bit7) {
					for (int j = 0; j < 16; j++)
						new_FID[j] = Code[i * 3 + 24 + j + total_len + GlobalVar.OffSet];
					ClientUserNM_len[0] = Code[i * 3 + 40 + total_len + GlobalVar.OffSet];
					for (int j = 0; j < ClientUserNM_len[0]; j++)
						ClientUserNM[j] = Code[i * 3 + 41 + j + total_len + GlobalVar.OffSet];
					// No access code follows the name in this layout, so each client adds FID,
					// length byte and name to total_len.
					total_len = total_len + 16 + 1 + ClientUserNM_len[0];
					new_FID_Str[i] = String_Byte.bytArrayToHex(new_FID);
					Id_NO = String_Byte.bytArrayToHex(DID_FID_SN_Changed);
					// This parser matches existing clients by device and serial.
					Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and SN_Str=?", new String[] { NowDID_Str, Id_NO });
					Client_cursor.moveToFirst();
					UserNM_len = ClientUserNM_len[0];
					byte[] GetNameByte = new byte[UserNM_len];
					for (int k = 0; k < UserNM_len; k++)
						GetNameByte[k] = ClientUserNM[k];
					getName = new String(GetNameByte).trim();
					String ClientType;
					// Only card and password bits are told apart; any other client becomes M.
					if ((Entry_ctrl_byte[0] & bitCard) == bitCard) {
						ClientType = "C";
					} else if ((Entry_ctrl_byte[0] & bitPassword) == bitPassword)
						ClientType = "P";
					else
						ClientType = "M";

					Name_cursor = W_db.rawQuery("SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='" + new_FID_Str[i] + "'", null);
					if (Name_cursor.getCount() > 0) {
						Name_cursor.moveToFirst();
						NickNM = Name_cursor.getString(0);
					}
					// Remove Deleted Client
					if ((Entry_ctrl_byte[0] & bitDelete) == 0) {
						selectQuery = "Delete from tbDeviceList" + " where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
						W_db.execSQL(selectQuery);
						// 如果沒有暱稱，就帶預設的名字
						if (NickNM.equals(""))
							NickNM = getName;
						API_DBHelper.appendDeleteList(NickNM, DID_Str, Id_NO, new_FID_Str[i], "", W_db, "tbDeleteList");
						selectQuery = "Delete from tbClientList" + " where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
						W_db.execSQL(selectQuery);
					} else if (Client_cursor.getCount() == 0) {
						selectQuery = "Delete from tbDeviceList" + " where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
						W_db.execSQL(selectQuery);
						selectQuery = "Delete from tbClientList" + " where DID_Str='" + DID_Str + "' and SN_Str='" + Id_NO + "'";
						W_db.execSQL(selectQuery);
						String SQLStr = "SELECT UserName, NickNM FROM tbClientList where (UserName =? or NickNM=?) and DID_Str=?";
						Name_cursor = W_db.rawQuery(SQLStr, new String[] { getName.trim(), getName.trim(), DID_Str });
						Name_cursor.moveToFirst();
						if (Name_cursor.getCount() > 0) {
							String[] SqlPara = { getName.trim() + "%" };
							Name_cursor = W_db.rawQuery(
									"SELECT UserName, NickNM FROM tbClientList where (UserName like ? or NickNM like ?) and DID_Str=? order by UserName DESC",
									new String[] { SqlPara[0], SqlPara[0], DID_Str });
							getName = getName.trim();
							Name_cursor.moveToFirst();
							if (Name_cursor.getCount() > 0) {
								int NM_Count = Name_cursor.getCount();
								getName = getName.trim() + "(" + Integer.toString(NM_Count + 1) + ")";
								getName = String_Byte.GetByte(getName, 16);
							}
						}
						GlobalVar.ErrorStatus = "AddNewClient";
						Infos mInfos = Infos.singleton(mContext);
						// A new client takes the stored counter unchanged.
						int CommSN = mInfos.getCommSN(DID_Str);
						API_DBHelper.appendClientList(NowDID, "", DID_FID_SN_Changed, getName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", new_FID, new_FID_Str[i], ClientType,
								null, null, null, 0, 0, "", "", "", "1", CommSN, "1", "1", W_db, "tbClientList");
						ContentValues data_client = new ContentValues();
						data_client.put("Unread", "1");
						W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str='00'", new String[] { DID_Str });
					} else {
						// A known serial gets its name and type refreshed.
						ContentValues data_client = new ContentValues();
						data_client.put("UserName", getName);
						data_client.put("IsCard", ClientType);
						W_db.update("tbClientList", data_client, "DID_Str=? and SN_Str=?", new String[] { DID_Str, Id_NO });
					}
					// 將所有LOG裡面的NickNM記錄
					ContentValues data_log = new ContentValues();
					if (NickNM.equals(""))
						data_log.put("UserNM", getName);
					else
						data_log.put("UserNM", NickNM);
					W_db.update("tbLog", data_log, "FID_Str=?", new String[] { new_FID_Str[i] });
					Name_cursor.close();
				}
			}
		}
		// With no clients the log section offset is fixed at 25; otherwise it is three header
		// bytes per client plus variable parts plus 25.
		if (ClientQty == 0)
			total_len = 25;
		else
			total_len = ClientQty * 3 + total_len + 21 + 4;
		ContentValues data_cur = new ContentValues();
		data_cur.put("HideLock", "1");
		W_db.update("tbDeviceList", data_cur, "DID_Str=?", new String[] { DID_Str });
		data_cur.clear();
		data_cur.put("LogSN", "-1");
		W_db.update("tbLog", data_cur, "DID_Str=? and LogSN='-2'", new String[] { DID_Str });
		// Device_Response_LogSN holds the last serial, first plus LogQty minus one, and is read
		// back when numbering records.
		if (ClientQty == 0 || Code.length >= total_len - 1 + GlobalVar.OffSet) {
			byte[] StartLogSN = new byte[4];
			StartLogSN[0] = Code[total_len - 4 + GlobalVar.OffSet];
			StartLogSN[1] = Code[total_len - 3 + GlobalVar.OffSet];
			StartLogSN[2] = Code[total_len - 2 + GlobalVar.OffSet];
			StartLogSN[3] = Code[total_len - 1 + GlobalVar.OffSet];
			RecordLogSN = (int) String_Byte.BytesToInt(StartLogSN) + LogQty - 1;
			GlobalVar.Device_Response_LogSN = RecordLogSN;
		}
		byte[] DID_FID_SN_Log = new byte[1];
		long[] LogTime = new long[1];
		byte[] LogEvent;
		byte[] temp_time = new byte[4];

		byte[] GIN_fail = new byte[1];
		GIN_fail[0] = 24;
		byte[] GIN_nonExist = new byte[1];
		GIN_nonExist[0] = 25;
		byte[] Unkown_Card = new byte[1];
		Unkown_Card[0] = 26;
		byte[] Zero = new byte[1];
		int BlackQty = 0;
		long KeepTime = 0;
		if (LogQty != 0) {
			Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList", null);
			for (int i = 0; i < LogQty; i++) {
				UserNM = "";
				DID_FID_SN_Log[0] = Code[i * 6 + total_len + GlobalVar.OffSet];
				LogEvent = new byte[4];
				// Event 12 is not remapped in this parser, so its raw code becomes LogState.
				LogEvent[3] = Code[total_len + 1 + i * 6 + GlobalVar.OffSet];
				int LogState = (int) String_Byte.BytesToInt(LogEvent);
				for (int j = 0; j < 4; j++)
					temp_time[j] = Code[total_len + 2 + i * 6 + j + GlobalVar.OffSet];
				LogTime[0] = String_Byte.BytesToInt(temp_time);
				LogTime[0] *= 1000;
				byte[] TagTime = new byte[1];
				if (LogTime[0] == TagTime[0]) {
					if (long_cardTime > KeepTime)
						LogTime[0] = long_cardTime;
					else
						LogTime[0] = KeepTime;
				} else
					EventCode.append(df.format(new Date(LogTime[0])) + " ");
				KeepTime = LogTime[0];
				SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
				selectQuery = "select * from tbClientList" + " where DID_Str=? and SN_Str=?";
				Client_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
				String Now_FID_Str = "";
				Client_cursor.moveToFirst();
				if (Client_cursor.getCount() > 0) {
					if (LogEvent[3] == 14 || LogEvent[3] == 22 || LogEvent[3] == 66 || LogEvent[3] == 67) {
						if (DID_FID_SN_Log[0] != Zero[0]) {
							selectQuery = "select * from tbDeleteList" + " where DID_Str=? and SN_Str=?";
							Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
							Delete_cursor.moveToFirst();
							if (Delete_cursor.getCount() > 0) {
								UserNM = Delete_cursor.getString(1);
								Now_FID_Str = Delete_cursor.getString(4);
							}
						}
					} else {
						UserNM = Client_cursor.getString(8);
						Now_FID_Str = Client_cursor.getString(16);
						if (UserNM.equals(""))
							UserNM = Client_cursor.getString(4);
					}
				} else if (DID_FID_SN_Log[0] != Zero[0]) {
					selectQuery = "select * from tbDeleteList" + " where DID_Str=? and SN_Str=?";
					Cursor Delete_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str, SN_Str });
					if (Delete_cursor.getCount() > 0) {
						Delete_cursor.moveToLast();
						if (LogEvent[3] != 22)
							UserNM = Delete_cursor.getString(1);
						Now_FID_Str = Delete_cursor.getString(4);
						W_db.execSQL(selectQuery);
					}
				}
				if (LogEvent[3] == GIN_fail[0] || LogEvent[3] == GIN_nonExist[0] || LogEvent[3] == Unkown_Card[0]) {
					for (int k = 0; k < 16; k++)
						Black_FID[BlackQty][k] = Code[total_len + 6 + i * 6 + k + GlobalVar.OffSet];
					BlackQty = BlackQty + 1;
					total_len = total_len + 16;
				}
				if (Now_FID_Str.equals(""))
					Now_FID_Str = SN_Str;

				if (LogEvent[3] != (byte) 0x81) {
					// Records are numbered against the highest serial stored for the device and
					// stored only when Device_Response_LogSN-LogQty+i exceeds it; with
					// Device_Response_LogSN 102 and LogQty 3 the records get 99, 100 and 101, and
					// with 100 already stored only 101 is added.
					String SQL_str = "select LogSN from tbLog where DID_Str='" + DID_Str + "' order by LogSN DESC limit 1";
					Log_cursor = W_db.rawQuery(SQL_str, null);
					Log_cursor.moveToFirst();
					if (Log_cursor.getCount() > 0) {
						if ((GlobalVar.Device_Response_LogSN - LogQty + i) > Log_cursor.getInt(0)) {
							if (LogEvent[3] == 82 || LogEvent[3] == 83 || LogEvent[3] == 84)
								UserNM = "";
							API_DBHelper.appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str, (GlobalVar.Device_Response_LogSN - LogQty + i), NickNM, "", "0", W_db, "tbLog");
							// Clear Client from DeleteList if it logs "DELETE".
							if (LogEvent[3] == 14) {
								selectQuery = "Delete from tbDeleteList" + " where DID_Str='" + NowDID_Str + "' and FID_Str='" + Now_FID_Str + "'";
								W_db.execSQL(selectQuery);
							}
							// #TransferDB 取得JoinTime
							selectQuery = "select JoinTime from tbClientList where DID_Str=? and SN_Str='00' ";
							Cursor Join_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str });
							Join_cursor.moveToFirst();
							JoinTime = MyApp.mSDF.format(new Date(Join_cursor.getLong(0)));
							Join_cursor.close();
							// #TransferDB 取得CMDSN
							selectQuery = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
							Log_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str });

							// #TransferDB 處理Data
							String Data = MyApp.mSDF.format(LogTime[0]) + "," + NewShowUI.PrintEvent(LogState, mContext) + ",";

							// The forwarded row pairs time and event text with the selected device
							// name, the owner's join time and the client's name and nickname, or
							// the resolved log name when the serial has no client row.
							TransferDB.TransferLog_DB(Data, GlobalVar.SelectDeviceNM, JoinTime, Client_cursor.getCount() > 0 ? Client_cursor.getString(4) : UserNM,
									Client_cursor.getCount() > 0 ? Client_cursor.getString(8) : "", LogTime[0], false);
							file_stream.writeText_continue("Info", "Input.txt", "Log:" + UserNM + "SN_Str:" + SN_Str + ", " + "\n", true);
						}
					} else {
						// With no stored logs for the device, every record is inserted with serial
						// -1 and forwarded, without the serial check.
						API_DBHelper.appendLog(LogTime[0], UserNM, LogState, NowDID, Now_FID_Str, -1, NickNM, "", "0", W_db, "tbLog");

						// #TransferDB 取得JoinTime
						selectQuery = "select JoinTime from tbClientList where DID_Str=? and SN_Str='00' ";
						Cursor Join_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str });
						Join_cursor.moveToFirst();
						JoinTime = MyApp.mSDF.format(new Date(Join_cursor.getLong(0)));
						Join_cursor.close();
						// #TransferDB 取得CMDSN
						selectQuery = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
						Log_cursor = W_db.rawQuery(selectQuery, new String[] { NowDID_Str });

						// #TransferDB 處理Data
						String Data = MyApp.mSDF.format(LogTime[0]) + "," + NewShowUI.PrintEvent(LogState, mContext) + ",";

						TransferDB.TransferLog_DB(Data, GlobalVar.SelectDeviceNM, JoinTime, Client_cursor.getCount() > 0 ? Client_cursor.getString(4) : UserNM,
								Client_cursor.getCount() > 0 ? Client_cursor.getString(8) : "", LogTime[0], false);
					}
				} else {
					// Event 0x81 is only noted as a reboot line in OtherLog.txt.
					String JoinTime1 = MyApp.mSDF.format(new Date(LogTime[0]));
					file_stream.writeText_continue("Info", "OtherLog.txt", JoinTime1 + ", " + GlobalVar.SelectDeviceNM + ", " + "Reboot: " + "\n", true);
				}
				NowTime[0] = LogTime[0];
			}
			ContentValues data_device = new ContentValues();
			// Battery and log serial are saved only when the reply contained logs; Device_DB_LogSN
			// then mirrors the reply's last serial.
			GlobalVar.MK_lowBattery = Code[GlobalVar.MimeType.length() + 3] & 0xC0;
			if (GlobalVar.MK_lowBattery == 0)
				GlobalVar.MK_lowBattery = 4;
			else if (GlobalVar.MK_lowBattery == 64)
				GlobalVar.MK_lowBattery = 3;
			else if (GlobalVar.MK_lowBattery == 128)
				GlobalVar.MK_lowBattery = 2;
			else if (GlobalVar.MK_lowBattery == 192)
				GlobalVar.MK_lowBattery = 1;
			data_device.put("LowBattery", Integer.toString(GlobalVar.MK_lowBattery));
			data_device.put("LogSN", Integer.toString(GlobalVar.Device_Response_LogSN));
			GlobalVar.Device_DB_LogSN = GlobalVar.Device_Response_LogSN;
			W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[] { DID_Str });
			// 只留10000筆Log
			selectQuery = "Delete from tbLog where DID_Str='" + NowDID_Str + "' and LogSN not in (select LogSN from tbLog where DID_Str='" + NowDID_Str + "'" + "order by LogSN Desc limit 10000) ";
			// Rows are ranked by LogSN, so the highest serials for this device are the ones kept.
			W_db.execSQL(selectQuery);
		}
		Log_cursor.close();
		Client_cursor.close();
		// Returns the name resolved for the last processed record, or empty bytes when the reply
		// had no logs.
		return UserNM.getBytes();
	}
}
