/*
 * Pairs the app with a lock over IsoDep. A native pairing frame built from the lock password, the
 * lock name, the user name, the time and a fresh random code is sent in two writes, and the reply
 * is read back. Error codes in the reply end the run early; otherwise the reply is parsed into
 * IdoDep_Interface's static fields, which then fill new device, client and log rows. A second
 * exchange confirms the pairing, and only then are the rows marked visible, the log uploaded and
 * the delayed timers and reader restart started. The result is returned as a boolean, and the
 * reason is left in GlobalVar.ErrorStatus.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.util.Date;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.ClaimLock;

public class API_Pairing {

	/**
	 * Pairing time in seconds as bytes, passed to the native pairing frame.
	 */
	public static byte[] newTime;
	private static Handler mHandlerTime = new Handler();
	
	/**
	 * Posted 10 seconds after a successful pairing to set first_run back to true.
	 */
	private static Runnable timer_Set_1stRun = new Runnable()
	{
		public void run()
		{GlobalVar.first_run = true;}
	};
	
	//Pairing Procedure
	@SuppressLint("NewApi") public static boolean PairingProcedure(String Input_DIN, String InputDN, IsoDep myCard, Context mContext) throws Exception
	{
		boolean Pair_Sec=false;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		// Quotes in the lock name are turned into spaces before the name is stored and sent.
		String InputDN_Str = InputDN.replace("'", " ");
		String selectQuery = "SELECT UseNM FROM tbParam";
        final Cursor cursor_1 = W_db.rawQuery(selectQuery, null);
        cursor_1.moveToFirst();
        
        String DIN = String_Byte.GetByte(Input_DIN, 16);
        String DN  = String_Byte.GetByte(InputDN_Str, 16);
        String UserNM = String_Byte.GetByte(cursor_1.getString(0), 16);
        GlobalVar.ErrorStatus = "";
        // A blank password falls back to a fixed default value.
        if(DIN.trim().equals(""))
        	DIN = "odinodinodinodin";
        byte[] DIN_byte = DIN.getBytes();
        byte[] DN_byte = DN.getBytes();
        byte[] UserNM_byte = UserNM.getBytes();
        // DN_byte was taken before this trim, so only the stored name and the reply check see the
        // trimmed form. A blank name falls back to "NLock1" in both.
        if(!(DN.trim().equals(""))){
        	DN = String_Byte.GetByte(DN.trim(), 16);
        }
        else
        {
        	DN = String_Byte.GetByte("NLock1", 16);
        	DN_byte = DN.getBytes();
        }
        
        long NewLongTime = System.currentTimeMillis();
        // Seconds since the epoch, cut to an int.
        int IntTime = (int)(NewLongTime/1000);
		newTime = String_Byte.IntToBytes(IntTime);
        byte[] top_record = NDKactivity.CallPairingIn(DIN_byte, DN_byte, UserNM_byte);
        
        SecureRandom sr = new SecureRandom();
		// Fills the shared OriginalCode buffer in place, so the frame sent here and the later
		// reply parsing use the same random code.
		sr.nextBytes(IdoDep_Interface.OriginalCode);
		try
		{
	        byte[] combine  = IdoDep_Access.Wrap_NDEF(top_record);
	        
			byte MimeType_Cap = 0x67;
			byte[] MimeType_Array = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,MimeType_Cap);	
			
	       	byte[] Pair_Send = NDKactivity.NDKPairingStart(DIN_byte, DN_byte, UserNM_byte, API_DB_Check_Write.FID, newTime, API_SHA204.App_Key_Seed, IdoDep_Interface.OriginalCode, MimeType_Array);
	        // The tag must be connected before the first transceive.
	        myCard.connect();	//Device begin reading tag
	        
	        // The first write carries the native frame; the second carries the NDEF continuation
	        // of top_record.
	        byte[] GetData = IdoDep_Access.TransceiveTag(myCard, Pair_Send, "Pairing_Write", "write");	
			combine  = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			GetData = IdoDep_Access.TransceiveTag(myCard, combine, "Pairing_Write", "");
			
	        byte[] input_Len = new byte[]{ (byte) 0x6a, (byte) 0x82 };
			// The second byte of the length reply gives how many bytes the data read asks for.
			GetData = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Pairing_Read", "");
			input_Len = new byte[1];
			input_Len[0] = GetData[1];
			GetData = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Pairing_Read", "");
			byte[] Error = new byte[]{ 7 };
			byte[] Error_06 = new byte[]{ 6 };
			// The byte after the MIME type and three header bytes is the lock's status: 7 means
			// WrongDIN and 6 means NoPairing.
			if (GetData[GlobalVar.MimeType.length()+3] == Error[0])
				{ GlobalVar.ErrorStatus = "WrongDIN"; return Pair_Sec;}
				
			else if (GetData[GlobalVar.MimeType.length()+3] == Error_06[0])
				{ GlobalVar.ErrorStatus = "NoPairing"; return Pair_Sec;}
			
			byte[] TaskCode = IdoDep_Interface.PairingRespose(GetData, DN, DIN, UserNM);
			if(TaskCode==null) {GlobalVar.ErrorStatus="ErrorDevice";return Pair_Sec;}
			
			String DID_Str = String_Byte.bytArrayToHex(IdoDep_Interface.Pair_DID);
			// Any previous record with the same DID is removed before the new rows are added.
			API_General_Fun.DeleteClientLock(IdoDep_Interface.Pair_DID, true, -1, mContext);
			// Called for its side effect of setting GlobalVar.OTA_Enable, which decides OTA_Lock.
			API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, mContext);
			
			String OTA_Lock;
			if(GlobalVar.OTA_Enable)
				OTA_Lock = "1";
			else OTA_Lock = "0";
			
			//Pairing Success
			byte[] Seq_NO_Pair = new byte[]{IdoDep_Interface.Seq_NO[0], IdoDep_Interface.Seq_NO[1], IdoDep_Interface.Seq_NO[2], IdoDep_Interface.Seq_NO[3]};
			int API_Seq_NO = (int)String_Byte.BytesToInt(Seq_NO_Pair);
			
			API_DBHelper.appendDeviceList(DN.trim(), DIN, UserNM.trim(), GlobalVar.simNum, IdoDep_Interface.Pair_DID, IdoDep_Interface.Pair_DID_FID_SN, IdoDep_Interface.Pair_RandomKey, IdoDep_Interface.SDID_FID_Key, "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", new String(IdoDep_Interface.FW_Version), 0, GlobalVar.FID_Get_Str, "", "", "0", "", "", "", "", IdoDep_Interface.intRolling, GlobalVar.MimeType, "1", 
											API_Seq_NO, "", IdoDep_Interface.SeqHashKey, "", "1", OTA_Lock, W_db, "tbDeviceList");
			API_DBHelper.appendClientList(IdoDep_Interface.Pair_DID, DN.trim(), IdoDep_Interface.Pair_DID_FID_SN, UserNM.trim(), "Y", "", NewLongTime, "", "", "", "", "", GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1","1", W_db, "tbClientList");

			//Create New Log Table
			W_db.execSQL("DROP TABLE IF EXISTS tbLog_"+ DID_Str);	//Old Log With Same DID will be Dropped
			StringBuilder sql = new StringBuilder();
			sql.append("Create table IF not EXISTS tbLog_" + DID_Str + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , UserNM varchar(16) , Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));");
			W_db.execSQL(sql.toString());
	
			// The pairing log row is written with LogSN -2 and changed to -1 only after the second
			// exchange succeeds.
			API_DBHelper.appendLog(IdoDep_Interface.LogTime[0], UserNM.trim(), IdoDep_Interface.LogState, IdoDep_Interface.Pair_DID, GlobalVar.FID_Get_Str, -2, "", "", "0", W_db, "tbLog");
			
			MyApp.ClosePage = "close";
			GlobalVar.first_run = true;
			
			//Second exchange: the lock answers 0x08 or 0x00 when the pairing is accepted
			byte[] top_record2 = IdoDep_Interface.NoData_Combine(new byte[]{ 0x1, 0x2 });
			byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
			IdoDep_Access.TransceiveTag(myCard, combine2, "Pairing_Write", "write");
			combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
			IdoDep_Access.TransceiveTag(myCard, combine2, "Pairing_Write", "");
			
			byte[] GetLen1 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Pairing_Read", "");
			byte[] input_Len1 = new byte[1];
			input_Len1[0] = GetLen1[1];
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len1), "Pairing_Read", "");
			// Any other status fails the pairing. The device, client and log rows written above
			// stay in the database.
			if (GetData[GlobalVar.MimeType.length()+3] != (byte) 8 && GetData[GlobalVar.MimeType.length()+3] != (byte) 0)
			{
				GlobalVar.ErrorStatus = "Pair_Fail";
				GlobalVar.myCard.close();
				cursor_1.close();
				return Pair_Sec;
			}
			
			// HideLock is set in both cases, and PhoneClient is set only when the reply is 8.
			ContentValues data_cur = new ContentValues();
			data_cur.put("HideLock", "1");
			if (GetData[GlobalVar.MimeType.length()+3] == (byte) 8)
				data_cur.put("PhoneClient", "1");
			W_db.update("tbDeviceList", data_cur, "DID_Str=?", new String[]{DID_Str});
			data_cur.clear();
			data_cur.put("LogSN", "-1");
			W_db.update("tbLog_" + DID_Str, data_cur, "LogSN='-2'", null);
			GlobalVar.ErrorStatus = "Pairing_OK";
			
			// The join time comes from client row '00' and is sent with the newest log row.
			selectQuery = "select JoinTime from tbClientList where DID_Str=? and SN_Str='00' ";
			final Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			Client_cursor.moveToFirst();
			String JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
			selectQuery = "select * from tbLog_" + DID_Str + " order by SN Desc limit 1 ";
			final Cursor Log_cursor = W_db.rawQuery(selectQuery, null);
			TransferDB.TransferLog_DB(Log_cursor, DN, JoinTime, UserNM.trim(), "");
			Client_cursor.close();
			Log_cursor.close();
			
			MyApp.ClosePage = "pair_done";
			// first_run stays false until the 10-second timer sets it back to true.
			GlobalVar.first_run = false;
			mHandlerTime.postDelayed(timer_Set_1stRun, 10000);
			// A registered account also claims the lock and queues an account update.
			if (Infos.singleton(mContext).isRegistered())
			{
				ClaimLock.Prepare_ClaimLock(mContext, true);
				Request_UpdateAccount r = new Request_UpdateAccount(mContext);
				PendingRequestMaker.singleton(mContext).put(r);
			}
			GlobalVar.CloseTimer = false;
			// The sync-block timer fires after 5 seconds, and reading restarts right away.
			GlobalVar.mHandlerTime_1.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
			file_stream.writeText_continue("Info", "Timer.txt", "Pairing read\n", true);
			nfc_communication.GoRead();
			cursor_1.close();
			Pair_Sec = true;
		}
		catch (Exception e)
		{
			// Any exception, including a short reply that breaks the indexing, replaces the status
			// with Pair_Fail.
			GlobalVar.ErrorStatus = "Pair_Fail";
			Pair_Sec = false;
		}
		
		return Pair_Sec;
	}
}
