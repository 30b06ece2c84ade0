/*
 * Applies server replies to the local SQLite tables: tbDeviceList, tbClientList, tbPRC_TID,
 * tbAccessRight, tbNewSeqNO and the per-lock tbLog_<DID> tables. Most methods write through a
 * database handle passed in by the caller. Before writing, they compare the server's number with
 * the one stored (CommSeq_SN on the admin side, tbNewSeqNO on the client side), so an older reply
 * is dropped with ABORT_ACTION or "01". Received credentials are RSA-decrypted by Decrypt and cut
 * apart by AddLayout or OTA_Update, then turned into device, client, pending-TID and access rows.
 * A key transfer ("Add") wipes that lock's rows first and rebuilds them, so repeating it replaces
 * rather than duplicates.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;

import general.ssl.nfc.AESencrypt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * OTA (server) results applied to the local database: the admin side (claim, pending clients,
 * accept/reject, deletes, ghosts, logs from other phones) and the client side (a key received,
 * updated or deleted, new admin, names).
 *
 * ClientStatus of an OTA client row (admin phone): 'F' invited (pending), '1' accepted, 'E' delete
 * sent, 'D' deleted (client confirmed / ghost on server), 'G' ghost on the app.
 */
public class OTA_Data_Process {

	//認領成功：鎖標記為已認領，CommSN對齊伺服器，Admin FID為本機
	public static void ClaimLockDB(Context mContext, String DID_Str, SQLiteDatabase W_db, int syncNumber) {
		Infos mInfos = Infos.singleton(mContext);
		ContentValues data_device = new ContentValues();
		// Otp1 '1' is the value WaitClaimLock leaves out, so Prepare_ClaimLock will not queue this
		// lock again.
		data_device.put("Otp1", "1");
		data_device.put("Admin_FID_Str", mInfos.getFid());
		// the server's latest number of this lock; later requests must carry a higher one
		data_device.put("CommSeq_SN", Math.max(mInfos.getCommSN(DID_Str), syncNumber));
		// With a stored CommSN of 7 and a syncNumber of 5 the row keeps 7, so the max never moves
		// the number back. If the DID has no row, nothing changes.
		W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{DID_Str});
	}

	//鎖被別人認領：新的RollingNO(十進位)大於本機的才刪除此鎖
	public static boolean Remove_ClaimLock(Context mContext, String DID_Str, String rollingNumber, SQLiteDatabase W_db) {
		int newRolling;
		try {
			// A null or non-decimal rollingNumber is caught here: the lock stays and false is
			// returned.
			newRolling = Integer.parseInt(rollingNumber.trim());
		} catch (Exception e) {
			return false;
		}
		Cursor cursor = W_db.rawQuery("SELECT RollingNO FROM tbDeviceList where DID_Str= ?", new String[]{DID_Str});
		boolean remove = false;
		// With no local row there is nothing to compare, so remove stays false.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The comparison is strict. With a stored RollingNO of 4, "5" removes the lock, while
			// "4" or "3" keeps it.
			remove = newRolling > cursor.getInt(0);
		}
		cursor.close();
		if (remove)
			API_General_Fun.DeleteClientLock(String_Byte.HextoByteArray(DID_Str), true, 0, mContext);
		return remove;
	}

	//送出邀請前先建立暫時的Client(ClientStatus='F')；uncredential = DID16, TID SN, Access16
	public static void tempClient(AccountPublicInfo client, byte[] uncredential, String Email, Context mContext, int CommSN) {
		SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
		// uncredential needs at least 17 bytes, or uncredential[16] below throws. Between 17 and
		// 32 bytes, copyOfRange pads the access bytes with zeros.
		byte[] DID = Arrays.copyOfRange(uncredential, 0, 16);
		byte[] TID_SN = new byte[]{uncredential[16]};
		byte[] Access = Arrays.copyOfRange(uncredential, 17, 33);
		String DID_Str = String_Byte.bytArrayToHex(DID);
		// The FID is lowercased before it is used as a key in tbClientList and tbAccessRight.
		String FID_Str = client.FID.toLowerCase();

		Cursor Device_cursor = W_db.rawQuery("SELECT DeviceNO FROM tbDeviceList where DID_Str= ?", new String[]{DID_Str});
		// DIN stays empty when the lock has no tbDeviceList row; the client row is still written.
		String DIN = "";
		if (Device_cursor.getCount() > 0) {
			Device_cursor.moveToFirst();
			DIN = Device_cursor.getString(0);
		}
		Device_cursor.close();

		//同一人尚未回覆的舊邀請以新的取代
		W_db.delete("tbClientList", "DID_Str= ? and FID_Str= ? and ClientStatus='F'", new String[]{DID_Str, FID_Str});
		// The new row has status 'F' and carries the caller's CommSN. ValideOTA_DB later requires
		// the server's reply number to be at least this value.
		API_DBHelper.appendClientList(DID, DIN, TID_SN, client.username, "N", "", System.currentTimeMillis(),
				"", "", "", "", "", String_Byte.HextoByteArray(FID_Str), FID_Str, "O", null, null, null, 0L, 0L, "", "", Email, "F",
				CommSN, "1", "1", W_db, "tbClientList");

		//access存入資料庫(編輯中的暫存Access優先)
		Cursor access_cursor = W_db.rawQuery("SELECT * from tbAccessRight where DID_Str=''", null);
		// With no draft row (DID_Str ''), the access bytes from uncredential are stored. Otherwise
		// InsertAccessDB is used and those bytes are not.
		if (access_cursor.getCount() == 0)
			AccessRight.ByteToDBAccess(Access, new byte[]{}, DID_Str, FID_Str, TID_SN, "", W_db);
		else
			AccessRight.InsertAccessDB(DID_Str, FID_Str, TID_SN, mContext);
		access_cursor.close();
	}

	//伺服器已收下Credential：記錄CommSN，用掉的TID移出tbPRC_TID，記下TID Credential，寫log
	public static void sub_SavePRC_DB(byte[] uncredential, String Email, Context mContext, int syncNumber) throws Exception {
		SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
		byte[] DID = Arrays.copyOfRange(uncredential, 0, 16);
		byte[] Access = Arrays.copyOfRange(uncredential, 17, 33);
		String DID_Str = String_Byte.bytArrayToHex(DID);
		// SN_Str is the hex of the single TID SN byte; tbPRC_TID rows are matched by it together
		// with DID_Str.
		String SN_Str = String_Byte.bytArrayToHex(new byte[]{uncredential[16]});

		// Only a pending 'F' invitation for this email counts. Without one, FID_Str stays empty
		// and UserNM falls back to the email, so the update below can only match rows whose
		// FID_Str is empty.
		Cursor Client_cursor = W_db.rawQuery("SELECT FID_Str, UserName FROM tbClientList where DID_Str= ? and Email= ? and ClientStatus='F'",
				new String[]{DID_Str, Email});
		String FID_Str = "";
		String UserNM = Email;
		if (Client_cursor.getCount() > 0) {
			Client_cursor.moveToFirst();
			FID_Str = Client_cursor.getString(0);
			UserNM = Client_cursor.getString(1);
		}
		Client_cursor.close();

		ContentValues data_client = new ContentValues();
		// CommSeq_SN is always written; temp_Credential is added only when a pending TID row
		// exists.
		data_client.put("CommSeq_SN", syncNumber);

		//TID Key for later updates (P2P_Activity.TID_Credential reads bytes 20..35 of AES^-1_AdminKey)
		Cursor PRC_cursor = W_db.rawQuery("SELECT SDID_TID_Key FROM tbPRC_TID where DID_Str= ? and SN_Str= ?", new String[]{DID_Str, SN_Str});
		if (PRC_cursor.getCount() > 0) {
			PRC_cursor.moveToFirst();
			byte[] AdminKey = Infos.singleton(mContext).getDID_FID_Key(DID_Str);
			// The stored SDID_TID_Key is AES-encrypted under this lock's admin key; decrypting it
			// gives the 16-byte TID key.
			byte[] TID_Key = AESencrypt.AES_Decrypt(AdminKey, PRC_cursor.getBlob(0));
			// Credential layout (48 bytes): syncNumber as 4 bytes at 0..3, access at 4..19, TID
			// key at 20..35, zeros at 36..47.
			byte[] Credential = new byte[48];
			System.arraycopy(String_Byte.IntToBytes(syncNumber), 0, Credential, 0, 4);
			System.arraycopy(Access, 0, Credential, 4, 16);
			System.arraycopy(TID_Key, 0, Credential, 20, 16);
			// The encrypted result is truncated or zero-padded to exactly 48 bytes before it is
			// stored.
			data_client.put("temp_Credential", Arrays.copyOf(AESencrypt.AES_encrypt(Credential, AdminKey), 48));
		}
		PRC_cursor.close();
		W_db.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ? and ClientStatus='F'", new String[]{DID_Str, FID_Str});

		//刪除PRC
		W_db.delete("tbPRC_TID", "DID_Str= ? and SN_Str= ?", new String[]{DID_Str, SN_Str});

		// The table name is built from DID_Str, so tbLog_<DID> must already exist or rawQuery
		// throws. The newest row is the highest SN, and nowLogSN stays 0 when there are no logs.
		Cursor Log_cursor = W_db.rawQuery("SELECT LogSN FROM tbLog_" + DID_Str + " order by SN DESC limit 1", null);	//最後一筆log
		int nowLogSN = 0;
		if (Log_cursor.getCount() > 0) {
			Log_cursor.moveToFirst();
			nowLogSN = Log_cursor.getInt(0);
		}
		Log_cursor.close();
		// Event 12 is logged at the current time under the invitee's name, or under the email when
		// no pending row was found.
		API_DBHelper.appendLog(System.currentTimeMillis(), UserNM, 12, DID, FID_Str, nowLogSN, "", "", "1", W_db, "tbLog");
	}

	//Client回覆邀請：接受→正式Client；拒絕→刪除暫時Client
	public static Result ValideOTA_DB(String DID_Str, byte[] FID, String Email, boolean accepted, SQLiteDatabase W_db, int syncNumber, Context mContext) {
		String FID_Str = String_Byte.bytArrayToHex(FID);
		Cursor cursor = W_db.rawQuery("SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ? and ClientStatus='F'",
				new String[]{DID_Str, FID_Str});
		int pendingSN = -1;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			pendingSN = cursor.getInt(0);
		}
		cursor.close();
		// This aborts when there is no pending invitation or the reply is older than it. With a
		// pending SN of 10, syncNumber 9 aborts, while 10 or 11 goes on.
		if (pendingSN < 0 || syncNumber < pendingSN)
			return Result.ABORT_ACTION;

		if (accepted) {
			ContentValues data_client = new ContentValues();
			data_client.put("ClientStatus", "1");
			data_client.put("IsCard", "O");
			data_client.put("Email", Email);
			data_client.put("CommSeq_SN", syncNumber);
			data_client.put("UnRead", "1");
			// Only the 'F' row is promoted to '1', with the email and the reply's number.
			W_db.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ? and ClientStatus='F'", new String[]{DID_Str, FID_Str});
			data_client.clear();
			data_client.put("UnRead", "1");
			W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str='00'", new String[]{DID_Str});	//Admin燈號
		} else {
			// Rejection removes the temporary client and the access rows that tempClient stored
			// for it.
			W_db.delete("tbClientList", "DID_Str= ? and FID_Str= ? and ClientStatus='F'", new String[]{DID_Str, FID_Str});
			W_db.delete("tbAccessRight", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str});
		}
		return Result.SUCCESS;
	}

	//刪除OTA Client：UI/重送時標記刪除中；Client確認(confirmed)後改為已刪除
	public static Result DeleteClientFromFID(String DID_Str, byte[] FID, SQLiteDatabase W_db, Context mContext, int syncNumber,
			boolean confirmed, boolean fromUi) {
		String FID_Str = String_Byte.bytArrayToHex(FID);
		ContentValues data_client = new ContentValues();
		if (confirmed) {
			// A confirmation applies only to a row already marked 'E'; a client in any other state
			// aborts.
			Cursor cursor = W_db.rawQuery("SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ? and ClientStatus='E'",
					new String[]{DID_Str, FID_Str});
			int deleteSN = -1;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				deleteSN = cursor.getInt(0);
			}
			cursor.close();
			// A delete sent with SN 20 and confirmed with 19 aborts; a confirmation with 20 or
			// later turns the row 'D'.
			if (deleteSN < 0 || syncNumber < deleteSN)
				return Result.ABORT_ACTION;
			data_client.put("ClientStatus", "D");
			W_db.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ? and ClientStatus='E'", new String[]{DID_Str, FID_Str});
			return Result.SUCCESS;
		}

		// Both the UI path and the resend path set DeleteCheck '1' and overwrite CommSeq_SN, so a
		// later confirmation must carry at least this syncNumber.
		data_client.put("DeleteCheck", "1");
		data_client.put("CommSeq_SN", syncNumber);
		if (fromUi) {
			data_client.put("ClientStatus", "E");
			// Rows already 'D' or 'G' are left alone. The ifnull is needed because SQL's NOT IN on
			// a null status yields null rather than true, which would skip rows with no status.
			W_db.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ? and ifnull(ClientStatus,'') not in ('D','G')",
					new String[]{DID_Str, FID_Str});
		} else {	//重送刪除：狀態不變，只換新的SN
			// Only rows already marked by an earlier delete (DeleteCheck '1') get the new number;
			// their status stays as it is.
			W_db.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ? and DeleteCheck='1'", new String[]{DID_Str, FID_Str});
		}
		ContentValues data_device = new ContentValues();
		// Every non-confirmed path flags the lock NeedDel_Sync, even when no client row matched.
		data_device.put("NeedDel_Sync", "1");
		W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{DID_Str});
		return Result.SUCCESS;
	}

	//Client成為ghost(伺服器"D"/App"G")：所有鎖上此FID標記刪除
	public static boolean DeleteClientbyFID(byte[] FID, String Status, SQLiteDatabase W_db) {
		String FID_Str = String_Byte.bytArrayToHex(FID);
		ContentValues data_client = new ContentValues();
		data_client.put("ClientStatus", Status);
		data_client.put("DeleteCheck", "1");
		// Every row of this FID on every lock is marked, except the SN_Str '00' rows.
		int count = W_db.update("tbClientList", data_client, "FID_Str= ? and SN_Str<>'00'", new String[]{FID_Str});
		// This runs after the update but selects by FID only, so every lock holding this FID in a
		// non-'00' row is flagged, including rows that were already marked.
		W_db.execSQL("UPDATE tbDeviceList SET NeedDel_Sync='1' where DID_Str in (select DID_Str from tbClientList where FID_Str= ? and SN_Str<>'00')",
				new Object[]{FID_Str});
		// The result is false when the FID has no such row; the device update then changed nothing
		// either.
		return count > 0;
	}

	//其他手機上傳的開鎖log寫入管理者的log；重複(同LogSN、時間)或不明的鎖回傳null
	public static Log OTA_AppendLog(String DID_Str, byte[] FID, String logId, String eventCode, String timestamp, String serial,
			String version, String battery, String admin_fid, SQLiteDatabase W_db, Context mContext) throws Exception {
		Log log = new Log();
		log._ID = logId;
		log.EVENT_CODE = eventCode;
		log.DID = DID_Str;
		log.TIME_STAMP = timestamp;
		log.LOG_SERIAL_NUMBER = serial;
		log.battery_status = battery;
		log.admin_fid = admin_fid;
		log.version = version;

		// getDate reads TIME_STAMP. A null date or an unknown lock returns null before anything is
		// written.
		Date time = log.getDate();
		Cursor Device_cursor = W_db.rawQuery("SELECT DID_Str FROM tbDeviceList where DID_Str= ?", new String[]{DID_Str});
		int DeviceQty = Device_cursor.getCount();
		Device_cursor.close();
		if (time == null || DeviceQty == 0)
			return null;

		// serial must be a decimal integer; otherwise NumberFormatException goes to the caller.
		int LogSN = Integer.parseInt(serial);
		// A log counts as a duplicate only when both LogSN and EventTime (in milliseconds) match
		// an existing row.
		Cursor Log_cursor = W_db.rawQuery("SELECT SN FROM tbLog_" + DID_Str + " where LogSN= ? and EventTime= ?",
				new String[]{Integer.toString(LogSN), Long.toString(time.getTime())});
		int SameQty = Log_cursor.getCount();
		Log_cursor.close();
		if (SameQty > 0)
			return null;

		// A null or empty battery leaves the stored LowBattery as it is.
		if (battery != null && !battery.equals("")) {
			ContentValues data_device = new ContentValues();
			data_device.put("LowBattery", battery);
			W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{DID_Str});
		}
		String FID_Str = String_Byte.bytArrayToHex(FID);
		// An unknown FID is logged with an empty user name. eventCode is parsed only in the call
		// below, after LowBattery has already been written, so a non-numeric code throws at that
		// point.
		String UserNM = Infos.singleton(mContext).getUserNameByFID(FID_Str);
		// AppendLogTask closes the shared database: nothing may use W_db after this call
		AppendLogTask.AppendLog(time.getTime(), UserNM == null ? "" : UserNM, Integer.parseInt(eventCode),
				String_Byte.HextoByteArray(DID_Str), FID_Str, LogSN, mContext);
		return log;
	}

	//Client端：收到管理者的Key("Add")或新的Access("Update")；null=OK，"01"=過期/無效
	public static String OTA_Data_Transfer(byte[] credential, String provider_email, SQLiteDatabase W_db, Context mContext,
			String mode, int seqNO, String version) throws IOException {
		// A null credential, or one shorter than 128 bytes, answers "01" before the database is
		// touched.
		byte[] data = Decrypt(credential, mContext);
		if (data == null)
			return "01";
		if (mode.equals("Update"))
			return OTA_Update(data, W_db, mContext, seqNO, version);

		// pos[0..2] are the DN, DIN and admin-name lengths and pos[3] is their sum n; every later
		// offset shifts by them. With lengths 5, 3 and 4 (n = 12): DN is 51..55, the DIN length
		// byte is at 56, DIN is 57..59, the admin-name length byte is at 76, AdminNM is 77..80,
		// RollingNO is 81..84, and CredentialData is 133..180.
		int[] pos = AddLayout(data);
		if (pos == null)
			return "01";
		int n = pos[3];
		byte[] DID = Arrays.copyOfRange(data, 0, 16);
		byte[] S2 = Arrays.copyOfRange(data, 16, 32);
		byte[] RandomKey = Arrays.copyOfRange(data, 32, 48);
		byte[] TID_SN = new byte[]{data[48]};
		// The names are decoded with the platform default charset, so a length counts bytes, not
		// characters.
		String DN = new String(data, 51, pos[0]);
		String DIN = new String(data, 52 + pos[0], pos[1]);
		String AdminNM = new String(data, 69 + pos[0] + pos[1], pos[2]);
		int RollingNO = (int) String_Byte.BytesToInt(Arrays.copyOfRange(data, 69 + n, 73 + n));
		byte[] AccessCode = Arrays.copyOfRange(data, 73 + n, 89 + n);
		byte[] AccessPad = Arrays.copyOfRange(data, 89 + n, 105 + n);
		String AdminFID_Str = String_Byte.bytArrayToHex(Arrays.copyOfRange(data, 105 + n, 121 + n));
		byte[] CredentialData = Arrays.copyOfRange(data, 121 + n, 169 + n);
		String DID_Str = String_Byte.bytArrayToHex(DID);

		//比刪除時還舊的Key不接受
		Cursor Seq_cursor = W_db.rawQuery("SELECT SeqNO, RollingNO FROM tbNewSeqNO where DID_Str= ?", new String[]{DID_Str});
		// The key is stale when either number is below what tbNewSeqNO holds. With a stored SeqNO
		// of 8 and RollingNO of 3, seqNO 7 or RollingNO 2 is rejected, while 8 with 3 is accepted.
		boolean stale = false;
		boolean SeqExist = Seq_cursor.getCount() > 0;
		if (SeqExist) {
			Seq_cursor.moveToFirst();
			// a delete stores its number with RollingNO 0 when the key never arrived: the number alone decides
			stale = RollingNO < Seq_cursor.getInt(1) || seqNO < Seq_cursor.getInt(0);
		}
		Seq_cursor.close();
		if (stale)
			return "01";

		DB_Operation db = new DB_Operation(mContext);
		// This phone's own FID becomes the client of the rebuilt lock rows.
		byte[] FID = db.GetFID();
		String FID_Str = String_Byte.bytArrayToHex(FID);

		//清除此鎖舊的資料後重新加入
		String[] args = new String[]{DID_Str};
		// All four tables lose this lock's rows before the new ones are inserted; tbNewSeqNO and
		// the log table are kept.
		W_db.delete("tbDeviceList", "DID_Str= ?", args);
		W_db.delete("tbClientList", "DID_Str= ?", args);
		W_db.delete("tbPRC_TID", "DID_Str= ?", args);
		W_db.delete("tbAccessRight", "DID_Str= ?", args);

		// Otp1 stays null: a client's lock is neither claimed nor waiting to be claimed by this phone
		API_DBHelper.appendDeviceList(DN, DIN, AdminNM, GlobalVar.simNum, DID, TID_SN, RandomKey, S2, "", "",
				"", "", "", "", "1",
				"", "", "", "", "", "", "", "", "", "", 0, FID_Str, "", "", null, "",
				"", "", "", 0, version == null ? "" : version, "1", seqNO, AdminFID_Str, null, "", "", "1", W_db, "tbDeviceList");
		// This phone is written as a client row with status '1', the seqNO, and the provider email
		// (empty when null).
		API_DBHelper.appendClientList(DID, DIN, TID_SN, db.GetUserNM(), "N", "", System.currentTimeMillis(),
				"", "", "", "", "P", FID, FID_Str, "O", null, null, null, 0L, 0L, "", "", provider_email == null ? "" : provider_email, "1",
				seqNO, "1", "1", W_db, "tbClientList");

		//Client TID 待送到鎖上註冊
		API_DBHelper.appendPRC_TID(DID, S2, RandomKey, TID_SN, "C", FID, RollingNO, "", W_db, "tbPRC_TID");
		// The update matches by DID only, which here is just the pending row inserted above, since
		// the delete cleared any others.
		ContentValues data_prc = new ContentValues();
		data_prc.put("Credential", CredentialData);
		W_db.update("tbPRC_TID", data_prc, "DID_Str= ?", args);

		// Because this runs after the staleness check, both stored numbers only move forward.
		SaveSeqNO(DID_Str, seqNO, RollingNO, SeqExist, W_db);
		AccessRight.ByteToDBAccess(AccessPad, AccessCode, DID_Str, FID_Str, TID_SN, "", W_db);

		// The per-lock log table is created if missing, so later log queries keyed by DID_Str have
		// a table to read.
		W_db.execSQL("Create table IF not EXISTS tbLog_" + DID_Str + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , UserNM varchar(16) , Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));");
		file_stream.writeText_continue("Info", "OTA.txt", "OTA Add: " + DID_Str + " SN " + seqNO + "\n", true);
		return null;
	}

	//Client端：管理者刪除了我的Key
	public static String DeleteClient(String DID_Str, SQLiteDatabase W_db, int seqNO, Context mContext) {
		// A delete numbered below the stored delete SN of this lock is refused with "01"; an equal
		// or higher number removes the lock and passes seqNO along.
		if (seqNO < Infos.singleton(mContext).getDeleteSN(DID_Str))
			return "01";
		API_General_Fun.DeleteClientLock(String_Byte.HextoByteArray(DID_Str), false, seqNO, mContext);
		return null;
	}

	//Client端：新的管理者確認我仍是Client
	public static boolean UpdateAdminFID_inClient(String DID_Str, String Admin_FID, int seqNO, int roll2, SQLiteDatabase W_db, Context mContext) {
		ContentValues data_device = new ContentValues();
		data_device.put("Admin_FID_Str", Admin_FID.toLowerCase());
		// No tbDeviceList row means this phone does not hold the lock: it returns false and
		// nothing else changes.
		if (W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{DID_Str}) == 0)
			return false;

		Cursor cursor = W_db.rawQuery("SELECT RollingNO FROM tbNewSeqNO where DID_Str= ?", new String[]{DID_Str});
		boolean SeqExist = cursor.getCount() > 0;
		// Without a tbNewSeqNO row the rolling number starts at 0.
		int RollingNO = 0;
		if (SeqExist) {
			cursor.moveToFirst();
			RollingNO = cursor.getInt(0);
		}
		cursor.close();
		// A negative roll2 keeps the stored rolling number. A roll2 of 0 or more replaces it both
		// in tbNewSeqNO and in the pending TID rows.
		if (roll2 >= 0) {
			RollingNO = roll2;
			ContentValues data_prc = new ContentValues();
			data_prc.put("RollingNO", roll2);
			W_db.update("tbPRC_TID", data_prc, "DID_Str= ?", new String[]{DID_Str});
		}
		// seqNO is saved as given, without comparing it with the stored one.
		SaveSeqNO(DID_Str, seqNO, RollingNO, SeqExist, W_db);
		return true;
	}

	//帳號改名：我鎖上的Client名稱、我是Client的鎖的管理者名稱
	public static boolean UpdateUserNM(String UserNM, String FID_Str, SQLiteDatabase W_db) {
		try {
			// The FID is lowercased, so only lowercase FID_Str values match.
			String[] args = new String[]{FID_Str.toLowerCase()};
			ContentValues data_client = new ContentValues();
			data_client.put("UserName", UserNM);
			W_db.update("tbClientList", data_client, "FID_Str= ?", args);
			data_client.clear();
			// Only rows without a nickname get the lowercased name as Nick_UserNM; rows with a
			// nickname keep it.
			data_client.put("Nick_UserNM", UserNM.toLowerCase());
			W_db.update("tbClientList", data_client, "FID_Str= ? and ifnull(NickNM,'')=''", args);
			ContentValues data_device = new ContentValues();
			data_device.put("Administrator", UserNM);
			// Locks whose admin is this FID get the new Administrator name, except rows whose
			// SN_Str is '00'.
			W_db.update("tbDeviceList", data_device, "Admin_FID_Str= ? and SN_Str<>'00'", args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//管理者改了鎖名
	public static boolean UpdateLockNM(String LockNM, String DID_Str, AccountPublicInfo admin, SQLiteDatabase W_db) {
		try {
			String[] args = new String[]{DID_Str};
			ContentValues data_device = new ContentValues();
			data_device.put("DeviceNM", LockNM);
			// A null admin throws here, inside the try, and the method returns false after
			// DeviceNM has only been put into the values, not written.
			data_device.put("Administrator", admin.username);
			W_db.update("tbDeviceList", data_device, "DID_Str= ?", args);
			data_device.clear();
			data_device.put("Lock_TwoNM", LockNM);
			// Lock_TwoNM follows the new name only when no nickname is set.
			W_db.update("tbDeviceList", data_device, "DID_Str= ? and ifnull(Lock_NickNM,'')=''", args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//本機帳號成為ghost：清除OTA設定、鎖改為未認領、下次啟動重新註冊
	public static boolean Re_StartPrepare(Context mContext) {
		try {
			// The Infos settings are cleared first; if a later step throws, they stay cleared and
			// false is returned.
			Infos.singleton(mContext).clear();
			SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
			ContentValues data_device = new ContentValues();
			data_device.put("Otp1", "0");
			// Only claimed locks ('1') become '0', so Prepare_ClaimLock will queue them again once
			// the phone registers. Locks with any other Otp1 keep it.
			W_db.update("tbDeviceList", data_device, "Otp1= ?", new String[]{"1"});
			new DB_Operation(mContext).SetUserNM("");
			MyApp.ClosePage = "re-gegister";
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// serverPublicKey: the ASCII hex of the server's X.509 public key (/api/util/basic_info/ public_key)
	public static byte[] GetEn_RollingNO(int AdminRolling, byte[] serverPublicKey) {
		// The bytes are hex text, so they are read as a String and then turned into the key bytes.
		byte[] PubKey = Bytes.toByteArray(new String(serverPublicKey));
		// The rolling number is encrypted as its decimal text: 42 becomes the bytes of "42".
		return Cryptor.encryptByRSA(("" + AdminRolling).getBytes(), PubKey);
	}

	//收到的Key(尚未接受)中的Access Right
	public static AccessData OTA_GetAccessData(byte[] credential, Context mContext) throws IOException {
		byte[] data = Decrypt(credential, mContext);
		if (data == null)
			throw new IOException("credential not readable");
		int[] pos = AddLayout(data);
		// In an Add credential the access pad sits at 89+n..104+n; with name lengths summing to
		// 12, that is 101..116.
		if (pos != null)
			return AccessRight.ToAccessData(Arrays.copyOfRange(data, 89 + pos[3], 105 + pos[3]));
		// Otherwise the Update layout is assumed, with the access at 20..35, the same bytes
		// OTA_Update passes as the access text.
		if (data.length < 36)
			throw new IOException("credential too short");
		return AccessRight.ToAccessData(Arrays.copyOfRange(data, 20, 36));	//Update layout
	}

	//-------------------------------------------------------------------------

	//"Update"：152 bytes = Rolling4, AES(Access)16, Access16, DID16, Credential(FID)48, Credential(TID)48, 0*4
	private static String OTA_Update(byte[] data, SQLiteDatabase W_db, Context mContext, int seqNO, String version) {
		// 148 bytes cover everything read below, up to the TID credential that ends at 147; the
		// four trailing zero bytes are not required.
		if (data.length < 148)
			return "01";
		byte[] DID = Arrays.copyOfRange(data, 36, 52);
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String[] args = new String[]{DID_Str};
		int RollingNO = (int) String_Byte.BytesToInt(Arrays.copyOfRange(data, 0, 4));

		// The client's TID SN comes from the lock's DID_FID_SN column; an unknown lock answers
		// "01".
		Cursor Device_cursor = W_db.rawQuery("SELECT DID_FID_SN FROM tbDeviceList where DID_Str= ?", args);
		if (Device_cursor.getCount() == 0) {
			Device_cursor.close();
			return "01";
		}
		Device_cursor.moveToFirst();
		byte[] TID_SN = Device_cursor.getBlob(0);
		Device_cursor.close();

		Cursor Seq_cursor = W_db.rawQuery("SELECT SeqNO FROM tbNewSeqNO where DID_Str= ?", args);
		boolean SeqExist = Seq_cursor.getCount() > 0;
		boolean stale = false;
		if (SeqExist) {
			Seq_cursor.moveToFirst();
			// Only SeqNO is compared here; a lower rolling number is still accepted.
			stale = seqNO < Seq_cursor.getInt(0);
		}
		Seq_cursor.close();
		if (stale)
			return "01";

		byte[] FID = new DB_Operation(mContext).GetFID();
		// The access text at 20..35 and its encrypted form at 4..19 are passed together.
		AccessRight.UpdateClientAccessText(Arrays.copyOfRange(data, 20, 36), Arrays.copyOfRange(data, 4, 20), DID_Str,
				String_Byte.bytArrayToHex(FID), TID_SN, "", W_db);

		ContentValues data_device = new ContentValues();
		data_device.put("CommSeq_SN", seqNO);
		// A null or empty version keeps the stored MimeType.
		if (version != null && !version.equals(""))
			data_device.put("MimeType", version);
		W_db.update("tbDeviceList", data_device, "DID_Str= ?", args);

		//尚未到鎖上註冊的TID：註冊時帶新的Credential(TID)；已註冊：下次開鎖做OTA_Update(FID)
		Cursor PRC_cursor = W_db.rawQuery("SELECT Admin_Client FROM tbPRC_TID where DID_Str= ?", args);
		boolean PRC_Exist = PRC_cursor.getCount() > 0;
		boolean Registered = true;
		if (PRC_Exist) {
			PRC_cursor.moveToFirst();
			// Admin_Client "C" is what OTA_Data_Transfer stores for a client TID that still waits
			// to be registered on the lock.
			Registered = !"C".equals(PRC_cursor.getString(0));
		}
		PRC_cursor.close();
		// With no pending row, one is created from the TID SN, this phone's FID and the new
		// RollingNO, so the update below always has a row to change.
		if (!PRC_Exist)
			API_DBHelper.appendPRC_TID(DID, null, null, TID_SN, "", FID, RollingNO, "T", W_db, "tbPRC_TID");
		ContentValues data_prc = new ContentValues();
		data_prc.put("RollingNO", RollingNO);
		// A registered TID gets the FID credential at 52..99 and UpdateFlag "T". An unregistered
		// one gets the TID credential at 100..147 instead, for use when it registers.
		if (Registered) {
			data_prc.put("Credential", Arrays.copyOfRange(data, 52, 100));
			data_prc.put("UpdateFlag", "T");
		} else {
			data_prc.put("Credential", Arrays.copyOfRange(data, 100, 148));
		}
		W_db.update("tbPRC_TID", data_prc, "DID_Str= ?", args);

		SaveSeqNO(DID_Str, seqNO, RollingNO, SeqExist, W_db);
		return null;
	}

	//"Add" (API_OTA_Prepare.Pass_OTA_TID_toClient)：{DN_len, DIN_len, Admin_len, n}，不是此格式時null
	private static int[] AddLayout(byte[] data) {
		// Byte 49 must be 0xFF; any other data, including the Update layout, returns null.
		if (data.length < 52 || data[49] != (byte) 0xFF)
			return null;
		// The lengths are read unsigned, so each is in 0..255.
		int DN_len = data[50] & 0xFF;
		// At least 53 + DN_len bytes guarantees that the DIN length byte at 51 + DN_len can be
		// read.
		if (data.length < 53 + DN_len)
			return null;
		int DIN_len = data[51 + DN_len] & 0xFF;
		// At least 69 + DN_len + DIN_len bytes makes the admin-name length byte at 68 + DN_len +
		// DIN_len readable.
		if (data.length < 69 + DN_len + DIN_len)
			return null;
		int Admin_len = data[68 + DN_len + DIN_len] & 0xFF;
		int n = DN_len + DIN_len + Admin_len;
		// 169 + n is the end of the 48-byte credential: with n = 12 the data needs at least 181
		// bytes.
		if (data.length < 169 + n)
			return null;
		return new int[]{DN_len, DIN_len, Admin_len, n};
	}

	private static void SaveSeqNO(String DID_Str, int SeqNO, int RollingNO, boolean Exist, SQLiteDatabase W_db) {
		// Exist comes from the caller's lookup earlier in the same call, so one row per DID is
		// kept: an update when the row was found, an insert otherwise.
		if (Exist) {
			ContentValues data_seq = new ContentValues();
			data_seq.put("SeqNO", SeqNO);
			data_seq.put("RollingNO", RollingNO);
			W_db.update("tbNewSeqNO", data_seq, "DID_Str= ?", new String[]{DID_Str});
		} else {
			API_DBHelper.appendNewSeqNO(DID_Str, SeqNO, RollingNO, W_db, "tbNewSeqNO");
		}
	}

	// RSA blocks of 64 bytes (OTA_RSA_Handle.EncrptMultiple) with this phone's private key; null if unusable
	private static byte[] Decrypt(byte[] credential, Context mContext) {
		// Short input is rejected before the private key is loaded.
		if (credential == null || credential.length < 128)
			return null;
		byte[] PriKey = new DB_Operation(mContext).GetPrivateKey();
		// The credential is split into blocks, and each block is decrypted with this phone's
		// stored private key.
		return OTA_RSA_Handle.MultiRSA_Decrypt(OTA_RSA_Handle.SplitMutiple(credential), OTA_RSA_Handle.Get_PrivateKey(PriKey));
	}
}
