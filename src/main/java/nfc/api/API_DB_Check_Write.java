/*
 * Reads and updates the local SQLite tables that track pending sync work for NFC lock devices,
 * plus the client's own security record. Check_Status walks one device's tbDeviceList flags in a
 * fixed priority and returns a keyword naming the next job, or "" when nothing is pending.
 * Check_AccessEndDay, SetDB_Mark and RemmoveClient_Mark set or clear those flags. The static ID
 * arrays hold nothing until DBInitialWrite creates the tbSecurity row on first use and loads its
 * blobs into them. Every method gets its database from the shared API_DBHelper instance.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_RSA_Handle;

public class API_DB_Check_Write{
	/**
	 * Static copies of the tbSecurity blobs, filled by DBInitialWrite and shared by every caller
	 * in the process.
	 */
	public static byte[] AID,FID,SID,SFID,SAID, SSID;
	public static String Check_Status(byte[] Select_DID, Context mContext){
		String SyncFirst = "";
		String DID_Str =  String_Byte.bytArrayToHex(Select_DID);
		Cursor cursor,cursor_PRC,Device_cursor;
		String selectQuery;
		int DeviceQty;
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		selectQuery = "SELECT * FROM tbDeviceList where DID_Str=? and SN_Str=?";
	 	// The row with SN_Str "00" supplies the device name (column 1) and log serial (column 28)
	 	// to GlobalVar; when no row matches, those globals keep their previous values.
	 	Device_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str,"00"});
	 	Device_cursor.moveToFirst();
		if(Device_cursor.getCount() > 0){
			GlobalVar.SelectDeviceNM = Device_cursor.getString(1);
			GlobalVar.Device_DB_LogSN = Device_cursor.getInt(28);
		}
		selectQuery = "SELECT NeedDel_Sync, NeedPIN_Sync, EnablePIN, DID, NeedGIN_Sync, EnableGIN, "+ 
	 		"UR_NM_Sync, NeedFPIN_Sync, SN_Str, LockNM_Sync FROM tbDeviceList where DID_Str=?";
 				
		// Column indexes below follow this select list: 0 NeedDel_Sync, 1 NeedPIN_Sync, 2
		// EnablePIN, 3 DID, 4 NeedGIN_Sync, 5 EnableGIN, 6 UR_NM_Sync, 7 NeedFPIN_Sync, 9
		// LockNM_Sync.
		cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	    DeviceQty = cursor.getCount();
		cursor.moveToFirst();
		// Checks run in priority order: PIN, pending client TID, firmware update, GIN, delete or
		// feedback-PIN sync, then name changes, and the first hit returns. For example,
		// NeedPIN_Sync "1" with EnablePIN "0" returns "RemovePIN" even when an OTA update is also
		// flagged.
		for(int i = 0; i < DeviceQty; i++){
			// Only rows whose stored DID blob equals Select_DID byte for byte are examined; other
			// rows are skipped.
			if(Arrays.equals(Select_DID, cursor.getBlob(3))){
				if(cursor.getString(1) != null && cursor.getString(1).equals("1")){ //PIN NeedPIN_Sync
					// Once a PIN sync is pending, SyncFirst blocks every later check, so a row
					// with NeedPIN_Sync "1" but a null EnablePIN reports nothing else and the loop
					// moves to the next row.
					SyncFirst = "Y"; //設完PIN○性後,就只含PIN的MSG
					if(cursor.getString(2) != null)
						return cursor.getString(2).equals("1")?"SetPIN":"RemovePIN";	
				}
				if(!SyncFirst.equals("Y")){ //Client TID waiting to be sent
					cursor_PRC = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and "+
			 			" (Admin_Client=?)", new String[]{DID_Str,"C"});
					cursor_PRC.getCount();
					if(cursor_PRC.getCount() > 0){
						cursor_PRC.close(); 
						return "Client_Send_TID";
					} 
				}
				if(!SyncFirst.equals("Y")){ //Firmware Update
					cursor_PRC = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and UpdateFlag=?",
							new String[]{DID_Str,"T"});
					if(cursor_PRC.getCount() > 0){
						cursor_PRC.close();
						return "OTA_Update";
					} 
				}
				if(!SyncFirst.equals("Y") && cursor.getString(4) != null && cursor.getString(4).equals("1")){ //GIN GIN_Sync
					SyncFirst = "Y"; //設完PIN○性後,就只含PIN的MSG
					if(cursor.getString(5) != null)
						return cursor.getString(5).equals("1")?"SetGIN":"RemoveGIN";	
				} 
				if(!SyncFirst.equals("Y")){ //Delete or FeedbackPIN sync pending
					if(cursor.getString(0) != null && cursor.getString(0).equals("1"))
						return  "Sync"; //only need  Syn  Check 
					else if(cursor.getString(7) != null && cursor.getString(7).equals("1"))
						return  "Sync";
				}
				if(!SyncFirst.equals("Y")){ //UR_DB_name, Lock_name
					if(cursor.getString(6) != null && cursor.getString(6).equals("1")){ 
						// When both UR_NM_Sync and LockNM_Sync are "1" the combined
						// "Lock_User_Sync" wins; LockNM_Sync alone gives "ChangeLock_Sync".
						return cursor.getString(9) != null && cursor.getString(9).equals("1")?"Lock_User_Sync":"ChangeNM_Sync";
					}else 
						if(cursor.getString(9) != null && cursor.getString(9).equals("1"))
							return "ChangeLock_Sync";
				} 
			}//if
			cursor.moveToNext();
		}//for
		Device_cursor.close();
		cursor.close();
		// Reached only when no row produced a job; client rows marked IsCard 'D' are then deleted.
		selectQuery = "delete FROM tbClientList where IsCard='D'";
		W_db.execSQL(selectQuery);
		return "";
	}
	public static void Check_AccessEndDay(SQLiteDatabase W_db){
		// Whole days since the Unix epoch in UTC (86,400,000 ms is day 1); tbAccessRight.EndDate
		// is compared in the same day units.
		int NowDate = (int) (System.currentTimeMillis()/1000/3600/24);
		String NowDate_Str = Integer.toString(NowDate);
		String selectQuery = "UPDATE tbClientList SET DeleteCheck= '1' where DID_Str in "+
			"(select DID_Str from tbAccessRight  where EndDate < "+NowDate_Str+" )";
		W_db.execSQL(selectQuery);
		// Runs second so it picks up the clients flagged by the first update and marks their
		// devices for delete sync.
		selectQuery = "UPDATE tbDeviceList SET NeedDel_Sync= '1' where DID_Str in "+
			"(select DID_Str from tbClientList  where DeleteCheck = '1')"; 
		W_db.execSQL(selectQuery);
	}
	 
	public static boolean Check_Param(String DID_Str, Context mContext){
		boolean Complete = true;
		/* 判斷 ParamSync 為1 就是已接收此相對應的參數
		*/
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		// Sum of ParamSync over the device's parameter rows; an aggregate always yields one row,
		// and a null sum for an unknown DID reads as 0, giving false.
		String selectQuery = "select Sum(ParamSync) FROM tbModalParam where DID_Str=?";
		Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		cursor.moveToFirst();
		if(cursor.getCount() > 0){
			if(cursor.getInt(0) > 0)
				cursor.close();
			else {
				cursor.close();
				Complete = false;
			}
		} 
		return Complete;
	}
	
	public static void Check_BlackList(byte[] Select_DID, byte[] Select_SN, final Context mContext){
		String selectQuery;
		Cursor cursor;
		int DeviceQty;
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		selectQuery = "SELECT EnableBLT, NeedBLT_Sync, DID, UserID FROM tbClientList";
 	 		 
		cursor = W_db.rawQuery(selectQuery, null);
	    DeviceQty = cursor.getCount();
		cursor.moveToFirst();
		// Scans every client row for the one whose DID and UserID blobs match Select_DID and
		// Select_SN. On a match with NeedBLT_Sync "1", it sets MyApp.NowState from EnableBLT;
		// otherwise NowState is left unchanged.
		for(int i = 0; i < DeviceQty; i++){
			if(Arrays.equals(Select_DID, cursor.getBlob(2)) && Arrays.equals(Select_SN, cursor.getBlob(3))){
				if(cursor.getString(1) != null && cursor.getString(1).equals("1")){ //BLT NeedBLT_Sync
					if(cursor.getString(0) != null){
						if(cursor.getString(0).equals("1")){ 
							MyApp.NowState = "SetBLT";
						}else{ 
							MyApp.NowState = "RemoveBLT";
						}
					}
				}
				// Ends the loop after the first match.
				i = DeviceQty;
				
			}
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	public static void SetDB_Mark(final String tbNM, final String FileNM, 
			final String Value, final String DID_Str, Context mContext){ // set the table's value
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		// For NeedDel_Sync the write happens only if some device, of any DID, still has
		// NeedDel_Sync '1'; every other field is written unconditionally.
		if(FileNM.equals("NeedDel_Sync")){
			String selectQuery = "select NeedDel_Sync from tbDeviceList where NeedDel_Sync='1'";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			if(cursor.getCount() > 0){
				ContentValues data = new ContentValues();
        		data.put(FileNM, Value); 
        		// Updates every row of tbNM with this DID_Str; zero matching rows is not an error.
        		W_db.update( tbNM, data, "DID_Str=?", new String[]{ DID_Str});
			}
			cursor.close();
		}else{
			ContentValues data = new ContentValues();
    		data.put(FileNM, Value); 
    		W_db.update( tbNM, data, "DID_Str=?", new String[]{ DID_Str});
		}
	}
	public static void RemmoveClient_Mark(final String tbNM, final String FileNM, 
			final String Value, final String DID_Str, final String FID_Str, Context mContext){
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put(FileNM, Value); 
		W_db.update( tbNM, data, "DID_Str=? and FID_Str=?", new String[]{ DID_Str, FID_Str});
		// Closes the database when the helper counter reads 1 and resets it to 0, so a later
		// getWritableDatabase reopens it.
		if(API_DBHelper.mOpenCounter == 1){
        	W_db.close();
        	API_DBHelper.mOpenCounter = 0;
        }
	}
	public static void CheckDB_RecordQty(SQLiteDatabase W_db, String tbNM){
	}
	public static void DBInitialWrite(String UserName, Context mContext) throws Exception{
		
		SecureRandom sr;
		byte[] RandomKey , DIN;
		String selectQuery;
		Cursor cursor = null;
		API_DBHelper DbHelper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = DbHelper.getWritableDatabase();
		
		 cursor = W_db.query("tbSecurity", new String[]{ "FID"}, 
	 			 null, null, null, null, null);
	 	 // First run: no tbSecurity row exists, so random 16-byte AID, FID and key are generated,
	 	 // and SID is derived from simNum and the key, then padded or cut to 32 bytes by
	 	 // Arrays.copyOf.
	 	 if(cursor.getCount() == 0){ 
	    		sr = new SecureRandom();
	    		AID = new  byte[16];
	    		FID = new  byte[16];
	    		RandomKey = new byte[16];
	    		sr.nextBytes(RandomKey);
	    		SID = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, RandomKey),32);
	    		sr.nextBytes(AID);
	    		sr.nextBytes(FID);
	    		SFID = Call_SSL.GetSFID(FID, AID);
	    		SAID = Call_SSL.GetSAID(SID, AID);
	    		SSID = Call_SSL.SSID_256(SID);
	    		
	    		DIN = null;
	    		// Fields with no value yet are stored as empty strings, with DIN as null.
	    		API_DBHelper.appendSecurity(FID, AID, "", SID, SFID, SAID, SSID, 
	    				DIN, "", GlobalVar.simNum, W_db, "tbSecurity");	    		
 	    		
	    		GlobalVar.FID_Get = FID;
	    		GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(FID);

	    }else{
	    	cursor.moveToFirst();
	    	cursor.getBlob(0);
    		// On later runs GlobalVar.FID_Get is taken from the stored row only while the hex form
    		// is still empty; the hex string itself is always refreshed.
    		if(GlobalVar.FID_Get_Str.equals(""))
    			GlobalVar.FID_Get = cursor.getBlob(0);
    		GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(cursor.getBlob(0));
	    }
	    cursor.close();

	    selectQuery =
			"SELECT * FROM tbParam";
			 cursor = W_db.rawQuery(selectQuery, null);
  		// An empty tbParam means first setup: one default row is written with UserName, and
  		// OTA_ClientPubKey then runs on the same database.
  		if(cursor.getCount() == 0){	//no params yet, create the defaults
  			//==== insert table tbParam
  			API_DBHelper.appendParam(UserName,  "", "", "", "",
  	 			"", "", "", "", "","", "", "", 10000, "N", 0,  
  	 			"", null, null, null, W_db, "tbParam");
  			OTA_RSA_Handle.OTA_ClientPubKey(W_db);
   		}
  		cursor.close();
  		selectQuery =
			"SELECT * FROM tbSecurity"; 
			 cursor = W_db.rawQuery(selectQuery, null);
  		// Reloads the static arrays from the first tbSecurity row by column position (FID 1, AID
  		// 2, SID 4, SFID 5, SAID 6, SSID 7), so even freshly generated values are replaced by what
  		// was actually stored.
  		cursor.moveToFirst();
  		FID = cursor.getBlob(1);
  		AID = cursor.getBlob(2);
		SID = cursor.getBlob(4);
		
		SFID = cursor.getBlob(5); 
		SAID = cursor.getBlob(6); 
		SSID = cursor.getBlob(7); 
		cursor.close();
	}//CreatDB
}//class
