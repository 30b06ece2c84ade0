/*
 * Wraps the app's SQLite database behind one shared helper and a set of static row writers and
 * readers. getInstance builds the helper once from the application context, and tableCreate uses
 * it to get a writable database when the one passed in is closed. tableCreate then reads tbParam's
 * UpdateDB value to decide whether to run the TransferDB transfer and mark the database as done.
 * Each append method copies its arguments into a ContentValues map, often adding hex string copies
 * of byte-array ids made by String_Byte, and inserts into whatever table name the caller passes,
 * throwing SQLException if the insert fails. The reader methods walk a query cursor column by
 * column, and getColumnStr turns columns into text, rendering blobs as hex.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;

/**
 * SQLiteOpenHelper subclass used mostly through its static methods, which take the database and
 * table name as arguments instead of using instance state.
 */
public class API_DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Name handed to SQLiteOpenHelper in the constructor, so this is the file the helper opens or
	 * creates.
	 */
	public static final String DB_FILE = "db_Odin.db";
	public static final String DB_Path = "/data/data/com.melrato.keybutler/databases/";
	private static final String TAG = "ActionLog";
	private static final String DB_FILE_1 = "gtest.db";
	private Context mCxt;
	private static final int DB_VERSION = 1;
	/**
	 * Set to 1 when a getInstance call creates the singleton and to 0 on every later call, so it
	 * tells whether the most recent call built a new helper.
	 */
	public static int mOpenCounter = 0;
	private static API_DBHelper mInstance = null;
		
	public API_DBHelper(Context mContext) {
		super(mContext, DB_FILE, null, DB_VERSION);		
		mCxt = mContext;	
	}
	
	/**
	 * Synchronized so two threads cannot both see a null instance and build two helpers; the
	 * application context is stored so the singleton does not hold on to an Activity.
	 */
	public static synchronized API_DBHelper getInstance(Context ctx) { 		
				
		if (mInstance == null) {
		    mInstance = new API_DBHelper(ctx.getApplicationContext());
		    mOpenCounter = 1;		    
		} else {
		    mOpenCounter = 0;
		}		
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogShow.Log_Show(TAG,"onCreate");
	}
	
	/**
	 * W_db must not be null, because isOpen is called on it before any fallback.
	 */
	public static void tableCreate(SQLiteDatabase W_db, Context c) {
		
		API_DBHelper DB_Helper = API_DBHelper.getInstance(c);		
				
		TransferDB.CreateNewTable("");				
		
		if(W_db.isOpen() == true) {
			
		} else {
			// Reassigning the parameter only changes the local reference; the caller's variable
			// still points at the closed database.
			W_db = DB_Helper.getWritableDatabase();
		}		
		
		Cursor DB_cursor = null;
									
		try {
			DB_cursor = W_db.rawQuery("SELECT UpdateDB FROM tbParam ", null);
		} catch(Exception e) {
			
		}				
						
		// Only the first tbParam row is examined; UpdateDB is read from column 0 of that row.
		DB_cursor.moveToFirst();
		// With no tbParam row the transfer runs but no marker is written, so the same branch is
		// taken again on the next call.
		if (DB_cursor.getCount() == 0) {						
										
			TransferDB.TransferPro();	
		    
		} else {
			// "45" marks a database that has already been transferred
			if(DB_cursor.getString(0).equals("45")==false) {
				// The transfer and ScreenSIM_Lock run before the marker is written, so if either
				// throws, UpdateDB keeps its old value and the whole step repeats next time.
				TransferDB.TransferPro();
				API_MimeTypeParse.ScreenSIM_Lock(W_db);
				ContentValues data = new ContentValues();
				data.put("UpdateDB", "45");
				// A null where clause updates every tbParam row, so all rows carry the marker
				// afterwards.
				W_db.update("tbParam", data, null, null);
		    } 		    		
		} 
		
		DB_cursor.close();
				
	}
			
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogShow.Log_Show(TAG,"onUpgrade");
	}

	/**
	 * Sets the value column of table_name for one row and returns the number of rows changed, 0
	 * when no _ID matches; rowId is a long, so the concatenated clause holds only digits.
	 */
	public static int update(long rowId, String value, SQLiteDatabase db) {
		ContentValues args = new ContentValues();
		args.put("value", value);
		return db.update("table_name", args, "_ID=" + rowId, null);
	}

	//add a new param row
	public static long appendParam(String UserNM, String UserPhone, String Email, String EnableUAP,
			String UAP, String AskUAPTime, String EnableAutoHide, String AutoHideTime, String WarnBar,
			String EnableBeep, String EnableLED, String EnableVibrate, String CheckVersion, int MaxLogQty,
			String AutoCount, int CountQty, String UpdateDB, byte[] PubKey, byte[] PriKey, byte[] EnSessionKey, SQLiteDatabase db, String TableNM) {
					
		// Defaults to the empty string so the _Str columns get "" rather than null when a key is
		// absent.
		String PubKey_Str = "";
		String PriKey_Str = "";
				
		if(PubKey != null) {
			PubKey_Str = String_Byte.bytArrayToHex(PubKey);
		}
		
		if(PriKey != null) {
			PriKey_Str = String_Byte.bytArrayToHex(PriKey);
		}
						
		ContentValues values = new ContentValues();
		values.put("UseNM", UserNM);
		values.put("UserPhone", UserPhone);		
		values.put("Email", Email);
		values.put("EnableUAP", EnableUAP);
		values.put("UAP", UAP);
		values.put("AskUAPTime", AskUAPTime);
		values.put("EnableAutoHide", EnableAutoHide);
		values.put("AutoHideTime", AutoHideTime);
		values.put("WarnBar", WarnBar);
		values.put("EnableBeep", EnableBeep);
		values.put("EnableLED", EnableLED);
		values.put("EnableVibrate", EnableVibrate);
		values.put("CheckVersion", CheckVersion);
		values.put("MaxLogQty", MaxLogQty);
		values.put("AutoCount", AutoCount);
		values.put("CountQty", CountQty);
		values.put("UpdateDB", UpdateDB);
		// The raw arrays go into blob columns next to their hex copies, and a null array is stored
		// as SQL NULL.
		values.put("PubKey", PubKey);
		values.put("PubKey_Str", PubKey_Str);
		values.put("PriKey", PriKey);
		values.put("PriKey_Str", PriKey_Str);
		values.put("EnSessionKey", EnSessionKey);		
		
		// insertOrThrow returns the new row id, or throws SQLException on a constraint failure
		// instead of returning -1.
		return db.insertOrThrow(TableNM, null, values);
	}
	
	//add a new client row; SetEvent/NotifyFlag follow the lock's NewClientEvent setting
	public static long appendClientList(byte[] DID, String DN, byte[] UserID, String UserNM, String Administrator,
			String PIN, long JoinTime, String NickNM, String PhoneNM, String ForceEnablePIN, String DeleteCheck,
			String FPIN_Sync,byte[] FID, String FID_Str, String IsCard, byte[] PatternNO, byte[] WeekMark, byte[] MonthMark,
			long StartTime, long EndTime, String AccessSync, String DeleteNow, String Email, String ClientStatus,
						  int CommSeq_SN, String NotifyFlag, String UnRead, SQLiteDatabase db, String TableNM) {
		
		// Uses the same hex conversion as appendDeviceList, so DID_Str matches the DID_Str stored
		// in tbDeviceList and the lookup below finds the lock.
		String DID_Str = String_Byte.bytArrayToHex(DID);	
		String SN_Str= String_Byte.bytArrayToHex(UserID);

		ContentValues values = new ContentValues();
		values.put("DID", DID);
		values.put("DN", DN);
		values.put("UserID", UserID);
		values.put("UserName", UserNM);
		values.put("Administrator", Administrator);
		values.put("PIN", PIN);
		values.put("JoinTime", JoinTime);
		values.put("NickNM", NickNM);
		values.put("PhoneNM", PhoneNM);
		values.put("ForceEnablePIN", ForceEnablePIN);
		values.put("DeleteCheck", DeleteCheck);
		values.put("DID_Str", DID_Str);		
		values.put("SN_Str", SN_Str);
		values.put("FPIN_Sync", FPIN_Sync);
		values.put("FID", FID);
		values.put("FID_Str", FID_Str);
		values.put("IsCard", IsCard);
		values.put("PatternNO", PatternNO);
		values.put("WeekMark", WeekMark);
		values.put("MonthMark", MonthMark);
		values.put("StartTime", StartTime);
		values.put("EndTime", EndTime);
		values.put("AccessSync", AccessSync);
		values.put("DeleteNow", DeleteNow);
		values.put("Email", Email);
		values.put("ClientStatus", ClientStatus);
		values.put("CommSeq_SN", CommSeq_SN);
		values.put("UnRead", UnRead);

		String selectQuery = "select NewClientEvent from tbDeviceList where DID_Str= ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{DID_Str});

		// Example: NewClientEvent "0" stores SetEvent and NotifyFlag as "0"; any other value, null
		// included, stores "1"; with no matching lock row neither column is put and the table's
		// defaults apply.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			if(cursor.getString(0)!=null && cursor.getString(0).equals("0")){
				values.put("SetEvent", "0");
				values.put("NotifyFlag", "0");
			}else{
				values.put("SetEvent", "1");
				values.put("NotifyFlag", "1");
			}
		}
		cursor.close();
		// NickNM must be non-null; an empty nickname falls back to the user name, so NickNM ""
		// with UserNM "ABC" stores "abc" in Nick_UserNM.
		if(NickNM.equals("")) {
			values.put("Nick_UserNM", UserNM.toLowerCase());
		} else {
			values.put("Nick_UserNM", NickNM.toLowerCase());
		}
		 
		return db.insertOrThrow(TableNM, null, values);
	}
	
	
	
	
	//add a new security row
	public static long appendSecurity(byte[] FID, byte[] AID, String UserName, byte[] SID, byte[] SFID, byte[] SAID, byte[] SSID, byte[] DIN, String GIN, String SIMID, SQLiteDatabase db, String TableNM) {
		
		// Stores every argument as given, with no hex copies or derived columns.
		ContentValues values = new ContentValues();
		values.put("FID", FID);
		values.put("AID", AID);
		values.put("UserName", UserName);
		values.put("SID", SID);
		values.put("SFID", SFID);
		values.put("SAID", SAID);
		values.put("SSID", SSID);
		values.put("DIN", DIN);
		values.put("GIN", GIN);
		values.put("SIMID", SIMID);
		
		return db.insertOrThrow(TableNM, null, values);
		
	}
	//add a new lock row
	public static long appendDeviceList(String DeviceNM, String DeviceNO, String Administrator, String SIMNO, byte[] DID,
			byte[] DID_FID_SN, byte[] DID_Key_RandomSimNO, byte[] SDID_FID_Key,
			String Notes, String NeedDel_Sync, String NeedPIN_Sync, String NeedGIN_Sync, String EnablePIN, String EnableGIN,
			String HideLock, String EnableBLT, String NeedBLT_Sync, String GIN, String FPIN, String LowBattery, String UR_NM_Sync,
			String NeedFPIN_Sync, String OriginalPIN, String OriginalGIN, String FW_Ver, int LogSN, String FID_Str, String LockNM_Sync,
			String Lock_NickNM, String Otp1, String Otp2, String Otp3, String Otp4, String Otp5, int RollingNO,  String MimeType, String SimKeyFlag ,
			int CommSeq_SN, String Admin_FID_Str, byte[] SeqHashKey, String PhoneClient, String OTA_Lock, String UnRead
			, SQLiteDatabase db, String TableNM) {
				
		// Hex copies kept alongside the blobs so other methods can match rows by string, as
		// appendClientList and appendLog do with DID_Str.
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN);
		
		ContentValues values = new ContentValues();
		values.put("DeviceNM", DeviceNM);
		values.put("DeviceNO", DeviceNO);
		values.put("Administrator", Administrator);
		values.put("SIMNO", SIMNO);
		values.put("DID", DID);
		values.put("DID_FID_SN", DID_FID_SN);
		values.put("DID_Key_RandomSimNO", DID_Key_RandomSimNO);		
		values.put("SDID_FID_Key", SDID_FID_Key);
		values.put("Notes", Notes);
		values.put("EnablePIN", EnablePIN);
		values.put("EnableGIN", EnableGIN);
		values.put("NeedDel_Sync", NeedDel_Sync);
		values.put("NeedPIN_Sync", NeedPIN_Sync);
		values.put("NeedGIN_Sync", NeedGIN_Sync);
		values.put("HideLock", HideLock);
		values.put("EnableBLT", EnableBLT);
		values.put("NeedBLT_Sync", NeedBLT_Sync);
		values.put("GIN", GIN);
		values.put("FPIN", FPIN);
		values.put("LowBattery", LowBattery);
		values.put("UR_NM_Sync", UR_NM_Sync);
		values.put("NeedFPIN_Sync", NeedFPIN_Sync);
		values.put("DID_Str", DID_Str);
		values.put("SN_Str", SN_Str);
		values.put("OriginalPIN", OriginalPIN);
		values.put("OriginalGIN", OriginalGIN);
		values.put("FW_Ver", FW_Ver);
		values.put("LogSN", LogSN);
		values.put("FID_Str", FID_Str);
		values.put("LockNM_Sync", LockNM_Sync);
		values.put("Lock_NickNM", Lock_NickNM);
		values.put("Otp1", Otp1);
		values.put("Otp2", Otp2);
		values.put("Otp3", Otp3);
		values.put("Otp4", Otp4);
		values.put("Otp5", Otp5);
		values.put("RollingNO", RollingNO);
		values.put("MimeType", MimeType);		
		// SimKeyFlag and SetEvent are written with the constant "1", whatever the SimKeyFlag
		// argument holds.
		values.put("SimKeyFlag", "1");		
		values.put("CommSeq_SN", CommSeq_SN);
		values.put("Admin_FID_Str", Admin_FID_Str);		
		values.put("SeqHashKey", SeqHashKey);
		values.put("PhoneClient", PhoneClient);
		values.put("OTA_Lock", OTA_Lock);
		values.put("SetEvent", "1");

		// Lock_NickNM must be non-null; Lock_TwoNM gets the nickname when one is set and the
		// device name otherwise.
		if(Lock_NickNM.equals("")) {
			values.put("Lock_TwoNM", DeviceNM);
		} else {
			values.put("Lock_TwoNM", Lock_NickNM);
		}
		
		return db.insertOrThrow(TableNM, null, values);
	}
	
	
	//add a new Log row; also flags the lock in tbDeviceList and clears its rows in tbLog
	public static long appendLog(long EventTime, String UserNM, int Event, byte[] DID, String FID_Str, int LogSN, String NickNM, String OTA_log,
			String Adjust_Flag, SQLiteDatabase db, String TableNM) {
		
		// The hex DID picks the tbDeviceList row to flag, the tbLog rows to clear and the per-lock
		// table name below.
		String DID_Str = String_Byte.bytArrayToHex(DID);				
		
		ContentValues values = new ContentValues();
		values.put("EventTime", EventTime);
		values.put("UserNM", UserNM);
		values.put("Event", Event);
		values.put("DID", DID);
		values.put("DID_Str", DID_Str);
		values.put("FID_Str", FID_Str);
		values.put("LogSN", LogSN);
		values.put("NickNM", NickNM);
		values.put("OTA_log", OTA_log);
		values.put("Adjust_Flag", Adjust_Flag);
		
		ContentValues Device_value = new ContentValues();

		// Otp2 on the lock's tbDeviceList row is set to "1" before the log row is written.
		Device_value.put("Otp2", "1");		
		
		db.update("tbDeviceList", Device_value, "DID_Str= ?", new String[]{DID_Str});
		
		// When TableNM is tbLog, this delete runs before the first insert, so tbLog keeps only the
		// newest row for this lock.
		db.execSQL("Delete from tbLog where DID_Str='" + DID_Str + "'");
		
		db.insertOrThrow(TableNM, null, values); //for all
		
		// The per-lock table name is TableNM plus the hex DID, e.g. "tbLog" and "0A1B" give
		// "tbLog_0A1B"; that table must already exist or this throws. Only this insert's row id is
		// returned.
		return db.insertOrThrow(TableNM + "_" + DID_Str, null, values); //for each lock
	}
	
	
	
	//add a new PRC_TID row
	public static long appendPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey, byte[] TID_SN, String Admin_Client, byte[] FID, int RollingNO, String UpdateFlag,
			SQLiteDatabase db, String TableNM) {
		// Three hex copies are derived here; the callers pass raw arrays only.
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String FID_Str = String_Byte.bytArrayToHex(FID);
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);
				
		ContentValues values = new ContentValues();
		values.put("DID", DID);
		values.put("SDID_TID_Key", SDID_TID_Key);
		values.put("RandomKey", RandomKey);
		values.put("TID_SN", TID_SN);
		values.put("DID_Str", DID_Str);
		values.put("SN_Str", SN_Str);
		values.put("Admin_Client", Admin_Client);
		values.put("FID", FID);
		values.put("FID_Str", FID_Str);
		values.put("RollingNO", RollingNO); 
		values.put("UpdateFlag", UpdateFlag);
		
		return db.insertOrThrow(TableNM, null, values);	
	}
	
	
	//add a new Count row
	public static long appendPowerCount(long EventTime, int CountQty, int PowerValue, int Event, SQLiteDatabase db, String TableNM) {
		// Stores the four values as given, with no derived columns.
		ContentValues values = new ContentValues();
		values.put("EventTime", EventTime);
		values.put("CountQty", CountQty);
		values.put("PowerValue", PowerValue);
		values.put("Event", Event);
		
		return db.insertOrThrow(TableNM, null, values);		
	}
	
	
	
	//add a new DeleteList row
	public static long appendDeleteList(String UserName, String DID_Str, String SN_Str, String FID_Str, String OTA_Del
			, SQLiteDatabase db, String TableNM) {

		
		// The id strings are stored as passed; callers must supply them already in hex form to
		// match the other tables.
		ContentValues values = new ContentValues();
		values.put("UserName", UserName);
		values.put("DID_Str", DID_Str);
		values.put("SN_Str", SN_Str);
		values.put("FID_Str", FID_Str);
		values.put("OTA_Del", OTA_Del);
						
		return db.insertOrThrow(TableNM, null, values);
	
	}
	
	
	
  
//add a new NewSeqNO row
	public static long appendNewSeqNO(String DID_Str, int SeqNO, int RollingNO, SQLiteDatabase db, String TableNM) {
		// Stores the lock's hex id with its sequence and rolling numbers, unchanged.
		ContentValues values = new ContentValues();
		values.put("DID_Str", DID_Str);
		values.put("SeqNO", SeqNO);
		values.put("RollingNO", RollingNO);		
				
		return db.insertOrThrow(TableNM, null, values);
				
	}
	
	
	
	
	
	/**
	 * DID_Str must have at least four characters or substring throws
	 * StringIndexOutOfBoundsException; for "0A1B2C" the stored IDs are "0A" and "1B". Value may be
	 * null, leaving Value_Str empty.
	 */
	public static long appendModalParam(String DID_Str, byte[] ParamID, String ParamName, byte[] Value, String ParamSync, SQLiteDatabase db, String TableNM) {	
		
		// the first two hex digits of the DID are the customer ID, the next two the modal ID
		String CustomerID_Str = DID_Str.substring(0, 2);
		String ModalID_Str = DID_Str.substring(2, 4);
		String ParamID_Str = String_Byte.bytArrayToHex(ParamID);
		String Value_Str = "";
		
		if(Value != null) {
			
			Value_Str = String_Byte.bytArrayToHex(Value);
		}
		
		ContentValues values = new ContentValues();
		values.put("DID_Str", DID_Str);
		values.put("CustomerID_Str", CustomerID_Str);
		values.put("ModalID_Str", ModalID_Str);
		values.put("ParamID", ParamID);
		values.put("ParamID_Str", ParamID_Str);
		values.put("ParamName", ParamName);
		values.put("Value", Value);
		values.put("Value_Str", Value_Str);
		values.put("ParamSync", ParamSync);
		
		return db.insertOrThrow(TableNM, null, values);
	}
	
	
	/**
	 * Times and dates are stored as ints exactly as passed; only the three byte arrays gain hex
	 * copies.
	 */
	public static long appendAccessRight(String DID_Str, String FID_Str, byte[] SN_Access, int PatternNO, byte[] WeekMark,
			String G_D, byte[] MonthMark, int StartTime, int Duration, int StartDate, int EndDate, int EndTime,
			String Access_Sync, String ValidTemp, String SettingStr, byte[] TempAccessCode, SQLiteDatabase db, String TableNM) {
		
		String SN_Str = String_Byte.bytArrayToHex(SN_Access);
		String Week_Str = String_Byte.bytArrayToHex(WeekMark);
		String Month_Str = String_Byte.bytArrayToHex(MonthMark);
		
		ContentValues values = new ContentValues();
		values.put("DID_Str", DID_Str);
		values.put("FID_Str", FID_Str);
		values.put("SN_Access", SN_Access);
		values.put("SN_Str", SN_Str);
		values.put("PatternNO", PatternNO);
		values.put("WeekMark", WeekMark);
		values.put("Week_Str", Week_Str);
		values.put("G_D", G_D);
		values.put("MonthMark", MonthMark);
		values.put("Month_Str", Month_Str);
		values.put("StartTime", StartTime);
		values.put("Duration", Duration);
		values.put("StartDate", StartDate);
		values.put("EndDate", EndDate);
		values.put("EndTime", EndTime);
		values.put("Access_Sync", Access_Sync);
		values.put("ValidTemp", ValidTemp);
		values.put("SettingStr", SettingStr);
		values.put("TempAccessCode", TempAccessCode);
		
		return db.insertOrThrow(TableNM, null, values);
	}
		
								
	/**
	 * Stores one page of sync data per row, keyed by lock and page number.
	 */
	public static long appendSyncData(String DID_Str, int PageNO, byte[] SyncData, SQLiteDatabase db, String TableNM) {
		ContentValues values = new ContentValues();
		values.put("DID_Str", DID_Str);
		values.put("PageNO", PageNO);
		values.put("SyncData", SyncData);		
		
		return db.insertOrThrow(TableNM, null, values);
		
	}
	
	/**
	 * Only TID_SN gets a hex copy; the other arrays are stored as blobs.
	 */
	public static long append_temp_DeviceList(String DID_Str, byte[] SDID_TID_Key, byte[] TID_SN, byte[] RandomKey, SQLiteDatabase db, String TableNM) {
		
		ContentValues values = new ContentValues();
		String TID_SN_Str = String_Byte.bytArrayToHex(TID_SN);
		values.put("DID_Str", DID_Str);
		values.put("SDID_TID_Key", SDID_TID_Key);
		values.put("TID_SN", TID_SN);
		values.put("RandomKey", RandomKey);
		values.put("TID_SN_Str", TID_SN_Str);
		
		return db.insertOrThrow(TableNM, null, values);		
	}
	
	
	/**
	 * Stores one firmware event count row with no derived columns.
	 */
	public static long append_FW_Event(String ModelID, String FW_Version, String Event, int Qty, SQLiteDatabase db, String TableNM) {
		
		ContentValues values = new ContentValues();
		
		values.put("ModelID", ModelID);
		values.put("FW_Version", FW_Version);
		values.put("Event", Event);
		values.put("Qty", Qty);
		
		return db.insertOrThrow(TableNM, null, values);				
	}
	
	
	
	//remove an existing row
	public int delete(long rowId, SQLiteDatabase db) {
		// Returns the number of rows removed, 0 when no _ID matches.
		return db.delete("table_name", "_ID=" + rowId, null);
	}
	
    /**
     * Queries the listed columns of every row and joins the values with " , ", one line per row.
     */
    public static void getAll(SQLiteDatabase db, String tableNM, String[] FileNM) {		
    	
    	StringBuilder data;
		Cursor cursor = db.query(tableNM, FileNM, null, null, null, null, null);
		
		data = new StringBuilder();
		while (cursor.moveToNext()) {
			
			// The loop stops one short of the column count, so with three columns only columns 0
			// and 1 are appended.
			for (int i = 0; i < cursor.getColumnCount() - 1; i++) {	
										
				data.append(cursor.getString(i));
			
				data.append(" , ");
			}								
			
			data.append("\n");			
		}
		
		cursor.close();
		
	}
    
    /**
     * Only column 0 is read, as a blob, so the first entry of FileNM decides what is read.
     */
    public static void getByte(SQLiteDatabase db, String tableNM, String[] FileNM) {
    	
    	StringBuilder data;
       
    	Cursor cursor = db.query(tableNM, FileNM, null, null, null, null, null);
		
		data = new StringBuilder();
		while (cursor.moveToNext()) {
			
			for (int i = 0; i < 1; i++) {	
										
				data.append(cursor.getBlob(i));							
			
				data.append(" , ");
			}								
			
			data.append("\n");			
		}	
		
		cursor.close();
		
    }
    
    @SuppressLint("NewApi")
	public static String getColumnStr (Cursor cursor) {
    	int i;
    	String key="";
		String FieldData="";
		ContentValues data1 = new ContentValues();
		
		cursor.getColumnName(0);
				
		// Every column is put under the same key, so each pass replaces the previous entry and
		// FieldData ends with the last column.
		for (i = 0; i < cursor.getColumnCount(); i++) {
									
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				// A NULL column becomes the empty string rather than null.
				data1.put(key, "");
				
			break;
			
			case Cursor.FIELD_TYPE_INTEGER:
				data1.put(key, cursor.getInt(i));
					
			break;
		
			case Cursor.FIELD_TYPE_FLOAT:
				data1.put(key, cursor.getFloat(i));
					
			break;
		
			case Cursor.FIELD_TYPE_STRING:
				data1.put(key, cursor.getString(i));
					
			break;
		
			case Cursor.FIELD_TYPE_BLOB:
				byte[] blobBuffer = cursor.getBlob(i);
				
				String TempStr = "";
				for (byte theByte : blobBuffer) {  
					blobBuffer = cursor.getBlob(i);
					// OR-ing with 0x100 forces three hex digits and substring drops the first,
					// giving two digits per byte: 0x0A becomes 0x10A, "10a", then "0a".
					TempStr += Integer.toHexString((theByte & 0xff) | 0x100).substring(1);
				}
								
				data1.put(key, TempStr);							
					
			break;
			}
							
			// getAsString turns the stored Integer, Float or String into text for the return
			// value.
			FieldData = data1.getAsString(key);
		}		
				
		cursor.close();
		
		return FieldData;	
    }
	
	
}
