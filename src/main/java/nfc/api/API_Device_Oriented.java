package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Message;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * One lock tap. mode "" opens the lock and carries what is pending for it, "IPA" lets the lock
 * take a new phone (admin, IPAPair), "StartFW" sends the firmware (FW_UpdateActivity).
 * The result goes to GlobalVar.ErrorStatus (and GlobalVar.OK_icon: "true" granted, "false"
 * denied, "" neither); the DID of the tapped lock is returned. AppSetupActivity shows the result
 * itself after the call, except for the cases sent to mMsg here (what 1: IPA_OK, everything in
 * "StartFW").
 *
 * Decision table. Authentication (02 01 / 02 07, 02 08 / 02 09 for the firmware) answers
 * 0x00 known phone; 0x01 the lock did not find this phone: if the phone knows the lock it asks
 * once more for that DID alone (02 06), else denied (NoPermission); 0x02 not found, and the lock
 * takes a new phone (its admin armed it): IPA (03 01); anything else Unlock_Fail.
 * Then by mode and Check_Status: "IPA" finish 0x01; Client_Send_TID 04 04/05; OTA_Update 04 06;
 * RemoveGIN finish 0x03; ChangeLock_Sync / Lock_User_Sync finish 0x04 with the lock's new name;
 * ChangeNM_Sync finish 0x05 with the user's name; otherwise finish 0x00 (open).
 * The admin, once let in: parameters marked in the app (05 0B), spare TIDs when the lock has a
 * pool and the app none (04 01 / 04 02), the parameters read back (05 07), then the sync (02 03).
 */
public class API_Device_Oriented {

	// logs fetched from the lock during this tap (Sync_Response adds to it)
	public static int GetLogQty = 0;

	public static byte[] MainFlow(String mode, IsoDep card, Handler mMsg, boolean IsPRC, Context mContext,
			SQLiteDatabase W_db, API_DBHelper helper) throws IOException, InterruptedException {
		byte[] DID = new byte[16];
		boolean IsFW = mode.equals("StartFW");
		GetLogQty = 0;
		GlobalVar.ErrorStatus = "";
		GlobalVar.OK_icon = "";
		try {
			if (W_db == null || !W_db.isOpen())
				W_db = helper.getWritableDatabase();
			int m = GlobalVar.MimeType.length();

			/* authentication request with every stored lock: 02 01 / 02 07 (02 08 / 02 09 for the firmware) */
			IdoDep_Interface.FirstTime = true;
			byte[] AuthData = API_Manage.SendAuthenticate(card, IsFW, null, mContext);
			if (AuthData == null || AuthData.length <= m + 3) {
				GlobalVar.ErrorStatus = "ComError";
				return Done(mode, mMsg, DID);
			}
			int status = AuthData[m + 3];
			DID = IdoDep_Interface.AuthRespose(AuthData, "DID", false, mContext);
			String DID_Str = String_Byte.bytArrayToHex(DID);
			boolean Known = Exists(W_db, "SELECT DID_Str FROM tbDeviceList where DID_Str=?", DID_Str);
			boolean Admin = Exists(W_db, "SELECT DID_Str FROM tbDeviceList where DID_Str=? and SN_Str='00'", DID_Str);
			file_stream.writeText_continue("Info", "flow.txt", "MainFlow " + mode + ", status " + status + ", DID " + DID_Str + "\n", true);

			String Pending = "";
			if (mode.equals("")) {
				if (Admin)
					API_DB_Check_Write.Check_AccessEndDay(W_db);
				Pending = API_DB_Check_Write.Check_Status(DID, mContext);
			}
			// a phone that got its key from another phone proves itself with that key (TID) once
			boolean Register = Pending.equals("Client_Send_TID");

			byte[] Response1 = null;
			if (status == 0x00) {
				Response1 = IdoDep_Interface.AuthRespose(AuthData, "Response", Register, mContext);
			} else if (status == 0x01 && Known) {
				/* the lock did not find our key among the ones sent: ask once more for this DID only, 02 06 */
				byte[] AuthData2 = API_Manage.SendAuthenticate(card, IsFW, DID, mContext);
				if (AuthData2 != null && AuthData2.length > m + 3 && AuthData2[m + 3] == 0x00) {
					AuthData = AuthData2;
					Response1 = IdoDep_Interface.AuthRespose2(AuthData, DID, Register, mContext);
				}
			} else if (status != 0x01 && status != 0x02) {
				GlobalVar.ErrorStatus = "Unlock_Fail";
				GlobalVar.OK_icon = "false";
				return Done(mode, mMsg, DID);
			}

			if (Response1 == null) {
				/* the lock does not know this phone (or did not prove it holds our key): 0x01 denied, 0x02 it takes a new phone */
				if (mode.equals("") && status == 0x02) {
					// a new phone joins the lock (the admin has set it to take one: IPA)
					GlobalVar.ErrorStatus = API_Manage.API_Client_IPA(DID, mContext);
					GlobalVar.OK_icon = GlobalVar.ErrorStatus.equals("IPA_Finish") ? "true" : "false";
				} else {
					GlobalVar.ErrorStatus = "NoPermission";
					GlobalVar.OK_icon = "false";
				}
				return Done(mode, mMsg, DID);
			}

			if (IsFW) {
				StartFW(card, DID_Str, mMsg, mContext);
				return DID;
			}

			int DeleteSN = Infos.singleton(mContext).getDeleteSN(DID_Str);
			if (mode.equals("IPA")) {
				/* admin: the lock takes a new phone at the next tap */
				API_DB_Check_Write.Check_Status(DID, mContext);	// the lock's name (SelectDeviceNM), which the finish writes back
				String s = API_General_Fun.AuthFinishCode(new byte[] { 0x01 }, Response1, "", DID, DeleteSN, AuthData, mContext);
				if (s.equals("StatIPA_OK"))
					GlobalVar.ErrorStatus = "IPA_OK";
				SetIcon();
				return Done(mode, mMsg, DID);
			}

			/* mode "": open, carrying what is pending for this lock */
			if (Pending.equals("Client_Send_TID")) {
				String s = API_PRCProcess.PRC_ClientRegister(Response1, GlobalVar.OwnNM, DID_Str, mContext);
				if (s.equals("Unlock_OK"))
					API_General_Fun.Check_PRC_TempData(DID_Str, AuthData, mContext);	// the lock's own key for this phone
				GlobalVar.ErrorStatus = s.equals("CommError") ? "ComError" : s;
			} else if (Pending.equals("OTA_Update")) {
				String s = API_PRCProcess.PRC_ClientUpdate(Response1, DID_Str);
				if (s.equals("Unlock_OK")) {
					ContentValues data = new ContentValues();
					data.put("UpdateFlag", "");
					W_db.update("tbPRC_TID", data, "DID_Str=? and UpdateFlag=?", new String[] { DID_Str, "T" });
				}
				GlobalVar.ErrorStatus = s.equals("") ? "ComError" : s;
			} else if (Pending.equals("RemoveGIN")) {
				API_General_Fun.AuthFinishCode(new byte[] { 0x03 }, Response1, "", DID, DeleteSN, AuthData, mContext);
				if (GlobalVar.ErrorStatus.equals("RemoveGIN_OK"))
					API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedGIN_Sync", "0", DID_Str, mContext);
			} else if (Pending.equals("ChangeLock_Sync") || Pending.equals("Lock_User_Sync")) {
				// the lock's new name (DeleteableListInfo set LockNM_Sync): open and rename, action 0x04;
				// the user's name follows at the next tap
				API_General_Fun.AuthFinishCode(new byte[] { 0x04 }, Response1, GlobalVar.SelectDeviceNM.trim(), DID, DeleteSN, AuthData, mContext);
				if (GlobalVar.ErrorStatus.equals("")) {
					GlobalVar.ErrorStatus = "Unlock_OK";
					API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_Str, mContext);
				}
			} else if (Pending.equals("ChangeNM_Sync") && !GlobalVar.OwnNM.trim().equals("")) {
				// the user's new name goes to the lock (PersonalSetting set UR_NM_Sync)
				API_General_Fun.AuthFinishCode(new byte[] { 0x05 }, Response1, GlobalVar.OwnNM.trim(), DID, DeleteSN, AuthData, mContext);
			} else {
				API_General_Fun.AuthFinishCode(new byte[] { 0x00 }, Response1, "", DID, DeleteSN, AuthData, mContext);
			}
			SetIcon();

			/* admin, once the lock has let the phone in: parameters, spare TIDs, lock properties */
			if (Admin && GlobalVar.OK_icon.equals("true")) {
				if (API_DB_Check_Write.Check_Param(DID_Str, mContext))
					API_SetProperty.SetProperty(DID_Str, mContext);
				if (IsPRC && !Exists(W_db, "SELECT DID_Str FROM tbPRC_TID where DID_Str=? and FID_Str=''", DID_Str))
					API_PRCProcess.PRC_GetTID(Response1, DID_Str, card, DID);
				if (W_db == null || !W_db.isOpen())
					W_db = helper.getWritableDatabase();
				API_SetProperty.CheckModalTable(DID_Str, mContext, W_db);
				ArrayList<byte[]> Param = API_SetProperty.GetProperty(DID_Str, false, "", mContext);
				if (Param != null)
					API_PRCProcess.GetTID_Property(W_db, Param, DID_Str);
				Sync(card, DID, DID_Str, W_db, mContext);
			}
		} catch (Exception e) {
			if (GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
			file_stream.writeText_continue("Info", "flow.txt", "MainFlow: " + e.toString() + "\n", true);
		}
		return Done(mode, mMsg, DID);
	}

	/* 02 03: the SNs of the clients deleted in the app and the last lock log the app holds; the lock
	   drops those clients and answers its client table and the logs after that one (Sync_Response1) */
	private static void Sync(IsoDep card, byte[] DID, String DID_Str, SQLiteDatabase W_db, Context mContext) throws Exception {
		Cursor cursor = W_db.rawQuery("SELECT SN_Str FROM tbClientList where DID_Str=? and DeleteCheck='1' and SN_Str<>'00'", new String[] { DID_Str });
		byte[] data = new byte[1 + cursor.getCount() + 4];
		data[0] = (byte) cursor.getCount();
		for (int i = 1; cursor.moveToNext(); i++)
			data[i] = String_Byte.HextoByteArray(cursor.getString(0))[0];
		cursor.close();
		cursor = W_db.rawQuery("SELECT MAX(LogSN) FROM tbLog_" + DID_Str, null);
		cursor.moveToFirst();
		System.arraycopy(String_Byte.IntToBytes(cursor.getInt(0)), 0, data, data.length - 4, 4);
		cursor.close();
		byte[] record = IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data.length + 3),
				IdoDep_Access.NDEF_data(new byte[] { 0x02, 0x03, (byte) data.length }, data));
		IdoDep_Access.TransceiveTag(card, IdoDep_Access.Wrap_NDEF(record), "Sync_Write", "write");
		IdoDep_Access.TransceiveTag(card, IdoDep_Access.Wrap_NDEF_2nd(record), "Sync_Write", "");
		byte[] len = IdoDep_Access.TransceiveTag(card, IdoDep_Access.Read_NDEF_Len(), "Sync_Read", "");
		byte[] reply = IdoDep_Access.TransceiveTag(card, IdoDep_Access.Read_NDEF_Data(new byte[] { len[1] }), "Sync_Read", "");
		String s = GlobalVar.ErrorStatus;	// the result of the opening stays the one shown
		Sync_Response.Sync_Response1(reply, DID, "", false, 0);
		GlobalVar.ErrorStatus = s;
		API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0", DID_Str, mContext);
	}

	// AppSetupActivity shows the status itself after MainFlow, except IPA_OK (it only closes
	// through message 1) and the firmware mode (no dialog after the call)
	private static byte[] Done(String mode, Handler mMsg, byte[] DID) {
		if (mode.equals("StartFW") || GlobalVar.ErrorStatus.equals("IPA_OK"))
			Send(mMsg, 1);
		return DID;
	}

	private static void Send(Handler mMsg, int what) {
		Message m = new Message();
		m.what = what;
		mMsg.sendMessage(m);
	}

	private static void SetIcon() {
		String s = GlobalVar.ErrorStatus;
		if (s.equals("Unlock_OK") || s.equals("RemoveGIN_OK") || s.equals("ChangeNM_OK") || s.equals("Bypass")
				|| s.equals("IPA_OK") || s.equals("IPA_Finish"))
			GlobalVar.OK_icon = "true";
		else if (s.equals("NoPermission") || s.equals("IPA_ReAdd") || s.equals("Delete_Client") || s.equals("Register_Fail")
				|| s.equals("Unlock_Fail") || s.equals("DND_Mode"))
			GlobalVar.OK_icon = "false";
	}

	private static boolean Exists(SQLiteDatabase W_db, String sql, String DID_Str) {
		Cursor cursor = W_db.rawQuery(sql, new String[] { DID_Str });
		boolean b = cursor.getCount() > 0;
		cursor.close();
		return b;
	}

	/* firmware: the lock's model file under <ext>/KeyButler/FW/<model>/, sent in a thread */
	private static void StartFW(IsoDep card, String DID_Str, final Handler mMsg, Context mContext) throws IOException {
		final String FileNM = GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4) + "/"
				+ API_SetProperty.ModalTypeTable(DID_Str, "file", mContext);
		GlobalVar.BlockSync = true;		// UploadFirmWare clears it when it ends
		card.close();					// UploadFirmWare connects its own IsoDep of the tag
		Thread t = new Thread(new Runnable() {
			public void run() {
				String s = null;
				try {
					s = DownLoadFile.UploadFirmWare(FileNM, mMsg);
				} catch (Exception e) {
					GlobalVar.BlockSync = false;
				}
				// FW_Done is sent by UploadFirmWare (it returns ""); NotInFW and failures are shown here
				if (s == null || !s.equals("")) {
					if (GlobalVar.ErrorStatus.equals(""))
						GlobalVar.ErrorStatus = "ComError";
					Send(mMsg, 1);
				}
			}
		});
		t.setUncaughtExceptionHandler(new API_Device_Oriented_UncaughtHandler());
		t.start();
	}
}
