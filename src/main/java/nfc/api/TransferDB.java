/*
 * Rebuilds the app's SQLite schema without losing rows and appends human-readable event lines to
 * per-device text logs. TransferPro drops leftover Temp_ tables and renames every live table to
 * Temp_<name>. Before that, SplitLog splits a single combined tbLog into per-device tables. It
 * then recreates the schema through CreateNewTable and CreateLogTable, copies rows back with
 * InsertTable, and drops the copies. The TransferLog_* methods build a file name from the device
 * name and join time, then hand a text line to file_stream. GetLastLine supplies the timestamp
 * that ordered writes are checked against. Every member is static and shares mContext, so a
 * TransferDB must be constructed before TransferPro, CreateNewTable or LogData runs.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.melrato.keybutler.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nfc.api.general_fun.file_stream;

/**
 * Works only through static methods; constructing an instance is how the shared context gets set.
 */
public class TransferDB {
	
	/**
	 * Static and overwritten by each construction, so the most recently built instance decides the
	 * context that TransferPro, CreateNewTable and LogData use.
	 */
	private static Context mContext;
	public TransferDB(Context context){
		mContext = context;
	}
	/*Moves the existing tables aside, recreates them and copies the data back*/
	public static void TransferPro() {
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// Removes Temp_ tables left by an earlier interrupted run first. SQLite refuses to rename
		// a table onto an existing name, and AlterTable swallows that error, so a stale copy would
		// leave the live table unrenamed.
		DropNowTables("Temp_",W_db);
		
		AlterTable( "tbParam", W_db );
		AlterTable( "tbClientList", W_db );
		AlterTable( "tbSecurity", W_db );
		AlterTable( "tbDeviceList", W_db );
		// Runs before the log tables are renamed, so per-device tables it creates from tbLog are
		// picked up and renamed by the loop below.
		SplitLog(W_db);
		String[] selectionArgs = { "tbLog%" };
		// The pattern matches the combined tbLog as well as every tbLog_<DID> table, so all log
		// tables move aside.
		Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs[0]+"'" +
				" and type='table' ", null);
		if (table_cursor.moveToFirst()) {
			while (!table_cursor.isAfterLast()) {
				String TableNM = table_cursor.getString(0);
				AlterTable( TableNM, W_db );
				table_cursor.moveToNext();
			}
		}
		table_cursor.close();
		
		AlterTable( "tbBlackList", W_db );
		AlterTable( "tbServerList", W_db );
		AlterTable( "tbPRC_TID", W_db );
		AlterTable( "tbPowerCount", W_db );
		AlterTable( "tbDeleteList", W_db );
		AlterTable( "tbModalParam", W_db );
		AlterTable( "tbAccessRight", W_db );
		AlterTable( "tbNewSeqNO", W_db );
		AlterTable( "tbtemp_DeviceList", W_db );
		AlterTable( "tbFW_Event", W_db );	

		// An empty suffix creates the live table names. IF NOT EXISTS is harmless here because
		// every live table was renamed away above.
		CreateNewTable("");	
		
		// CreateNewTable closes the handle it obtained, so a fresh writable handle is requested
		// before any further SQL runs.
		W_db = helper.getWritableDatabase();
		// Recreates one empty log table for each renamed Temp_ log table, so the loop below has a
		// target for every copy.
		CreateLogTable( W_db );
		
		InsertTable("Temp_tbParam","tbParam",W_db);
		InsertTable("Temp_tbClientList","tbClientList",W_db);
		InsertTable("Temp_tbSecurity","tbSecurity",W_db);
		InsertTable("Temp_tbDeviceList","tbDeviceList",W_db);
		String[] selectionArgs1 = { "Temp_tbLog%" };
		table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs1[0]+"'" +
				" and type='table' ", null);
		if (table_cursor.moveToFirst()) {
			while (!table_cursor.isAfterLast()) {
				String TableNM = table_cursor.getString(0);
				// Cuts the five-character prefix, e.g. "Temp_tbLog_A1B2" gives "tbLog_A1B2".
				String targetNM = TableNM.substring(5, TableNM.length());
				InsertTable(TableNM, targetNM, W_db);
				table_cursor.moveToNext();
			}
		}
		table_cursor.close();
		
		InsertTable("Temp_tbBlackList","tbBlackList",W_db);
		InsertTable("Temp_tbServerList","tbServerList",W_db);
		InsertTable("Temp_tbPRC_TID","tbPRC_TID",W_db);
		InsertTable("Temp_tbPowerCount","tbPowerCount",W_db);
		InsertTable("Temp_tbDeleteList","tbDeleteList",W_db);
		InsertTable("Temp_tbModalParam","tbModalParam",W_db);
		InsertTable("Temp_tbAccessRight","tbAccessRight",W_db);
		InsertTable("Temp_tbNewSeqNO","tbNewSeqNO",W_db);
		InsertTable("Temp_tbtemp_DeviceList","tbtemp_DeviceList",W_db);
		InsertTable("Temp_tbFW_Event","tbFW_Event",W_db);
		
		// Copies are dropped only after every InsertTable has run. A failure before this point
		// leaves the Temp_ tables as the surviving data, and the next run's first DropNowTables
		// would remove them.
		DropNowTables("Temp_", W_db);
		
		W_db.close();		
	}	
	
	/**
	 * Renames one table to Temp_<name>. Any error, such as a table that does not exist in this
	 * database, is ignored, so the schema can be older than the full list.
	 */
	private static void AlterTable( String TableNM, SQLiteDatabase W_db ){
		try{
			// Example: "tbParam" becomes "Temp_tbParam".
			W_db.execSQL(
				"ALTER TABLE "+TableNM+
				" RENAME TO Temp_"+TableNM+";");	
		}catch(Exception e){
			
		}
	}

	/*===insert data to the table*/
	public static void InsertTable( String fromTableNM, String toTableNM, 
		SQLiteDatabase W_db ){	
		// This cursor serves only to learn the source's column names. The source table must exist,
		// and the target must have every source column.
		Cursor cursor = W_db.rawQuery(
			"SELECT  * FROM "+fromTableNM, null);	
		int col_qty = cursor.getColumnCount();
		String columnNM = "";
		// Joins the names with ", " and no trailing separator, e.g. "SN, EventTime, UserNM".
		for(int i=0 ; i < col_qty ; i++){		
			if(i==col_qty-1){
				columnNM = columnNM+cursor.getColumnName(i);
			}else{
				columnNM = columnNM+cursor.getColumnName(i)+", ";
			}		
		}// end for
		
		// One INSERT…SELECT copies all rows inside SQLite, including SN, so autoincrement keys
		// keep their values. An empty source simply inserts nothing.
		String SQL_Str = "INSERT INTO "+toTableNM+
			"("+columnNM+")  SELECT "+columnNM+
			" from "+fromTableNM+";";
		W_db.execSQL(SQL_Str);		
	}
	
	/**
	 * Creates every table from fixed definitions, appending AddTemp to each name. An empty AddTemp
	 * gives the live names, e.g. AddTemp "X" creates "tbParamX".
	 */
	public static void CreateNewTable(String AddTemp){
		String sql_cmd= "";
		
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// Opens its own handle rather than taking one from the caller, and closes it at the end.
		SQLiteDatabase W_db = helper.getWritableDatabase();

		sql_cmd = "Create table IF not EXISTS tbParam"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT ,UseNM varchar(16) , UserPhone varchar(15) , " +
				"Email varchar(50), EnableUAP varchar(1) , UAP varchar(16) , AskUAPTime varchar(3) , " +
				"EnableAutoHide varchar(1) , AutoHideTime varchar(3) , WarnBar varchar(1) , EnableBeep varchar(1) , " +
				"EnableLED varchar(1) , EnableVibrate varchar(1) , CheckVersion varchar(1), MaxLogQty Integer, " +
				"AutoCount varchar(1), CountQty Integer, UpdateDB varchar(1), " +
				" PubKey BLOB, PubKey_Str varhcar(32), PriKey BLOB, PriKey_Str varchar(32), EnSessionKey varchar(32) ); ";		
		W_db.execSQL(""+sql_cmd);
		
		StringBuilder sql = new StringBuilder();
		sql.append( "Create table IF not EXISTS tbClientList"+AddTemp+
			"(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID BLOB , DN varchar(16) , UserID BLOB , UserName varchar(16) , "+
			"Administrator varchar(1) , PIN varchar(16), JoinTime Integer, "+
			"NickNM varchar(16), PhoneNM varchar(15), ForceEnablePIN varchar(1),  " +
			"DeleteCheck varchar(1), DID_Str varchar(32), SN_Str varchar(8), FPIN_Sync varchar(1),  "+
			"FID BLOB, FID_Str varchar(16), IsCard varchar(1), "+
			"PatternNO BLOB, WeekMark BLOB, MonthMark BLOB, StartTime Integer, EndTime Integer, " +
			"AccessSync varchar(1), DeleteNow varchar(1), Email varchar(50), ClientStatus varchar(1), CommSeq_SN Integer, " +
			"NotifyFlag varchar(1), UnRead varchar(1), DuplicateNM varchar(1), SetEvent varchar(1), " +
			"Nick_UserNM varchar(16), temp_Credential BLOB);");		

		W_db.execSQL(sql.toString());
		sql.append( "CREATE UNIQUE INDEX IndexKey ON tbClientList"+AddTemp+
			"(DID_Str, FID_Str, SN_Str, UserName, NickNM)" ) ;
		W_db.execSQL(sql.toString());		

		sql_cmd = "Create table IF not EXISTS tbSecurity"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , FID BLOB , AID BLOB , UserName varchar(16) , " +
				"SID BLOB , SFID BLOB , SAID BLOB , SSID BLOB , " +
				"DIN varchar(16) , GIN varchar(16), SIMID varchar(20) );";	
		W_db.execSQL(""+sql_cmd);
		
		
		StringBuilder sql_KeyButler = new StringBuilder();
		sql_KeyButler.append( 
			"Create table IF not EXISTS tbDeviceList"+AddTemp+
			"(SN INTEGER PRIMARY KEY AUTOINCREMENT , DeviceNM varchar(16) , DeviceNO varchar(16) , " +
			"Administrator varchar(16) , SIMNO varchar(20) , DID BLOB , " +
			"DID_FID_SN BLOB , DID_Key_RandomSimNO BLOB , SDID_FID_Key BLOB , " +
			"Notes varchar(16), EnablePIN varchar(1), EnableGIN varchar(1), " +
			"NeedDel_Sync varchar(1), NeedPIN_Sync varchar(1), NeedGIN_Sync varchar(1) , " +
			"HideLock varchar(1), EnableBLT varchar(1), NeedBLT_Sync varchar(1), " +
			"GIN varchar(16), FPIN varchar(1), LowBattery varchar(1), " +
			"UR_NM_Sync varchar(1), NeedFPIN_Sync varchar(1), " +
			"DID_Str varchar(32), SN_Str varchar(8), " +
			" OriginalPIN varchar(1), OriginalGIN varchar(1), FW_Ver varchar(16), " +
			"LogSN Integer, FID_Str varchar(32), " +
			" LockNM_Sync varchar(1), Lock_NickNM varchar(16), " +
			" Otp1 varchar(1), Otp2 varchar(1), Otp3 varchar(1), Otp4 varchar(1), Otp5 varchar(1), " +
			" RollingNO Integer, MimeType varchar(32), SimKeyFlag varchar(1), " +
			"CommSeq_SN Integer, Admin_FID_Str varchar(32), SeqHashKey Blob, "+
			"PhoneClient varchar(1), OTA_Lock varchar(1), " +
			"UnRead varchar(1), DuplicateNM varchar(1), " +
			"SetEvent varchar(1), NewClientEvent varchar(1), Lock_TwoNM varchar(16));"); 
		W_db.execSQL(sql_KeyButler.toString());
		sql_KeyButler.append("CREATE UNIQUE INDEX IndexKey ON tbDeviceList"+AddTemp+
				"(DID_Str, FID_Str, SN_Str, DeviceNM, LogSN)" ) ;	
		W_db.execSQL(sql_KeyButler.toString());

		StringBuilder sql_Log = new StringBuilder();
		// This log column list is repeated in SplitLog and CreateLogTable. Copying between log
		// tables relies on all three staying identical.
		sql_Log.append( "Create table IF not EXISTS tbLog"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , UserNM varchar(16) , Event Integer, "+
				"DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, "+
				"NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));" );
		
		W_db.execSQL(sql_Log.toString());		

		sql_Log.append( "CREATE UNIQUE INDEX IndexKey ON tbLog"+AddTemp+
				"(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)" ) ;
		W_db.execSQL(sql_Log.toString());		
		
		StringBuilder sql_NewSeq = new StringBuilder();
		sql_NewSeq.append( 
			"Create table IF not EXISTS tbNewSeqNO"+AddTemp+
			"(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32) , "+
			" SeqNO Integer, RollingNO Integer);" );
		W_db.execSQL(sql_NewSeq.toString());		
		
		sql_NewSeq.append( 
			"CREATE UNIQUE INDEX IndexKey ON tbLog"+AddTemp+
			"(DID_Str, SeqNO)" ) ;
		W_db.execSQL(sql_NewSeq.toString());		
			
		sql_cmd = "Create table IF not EXISTS tbBlackList"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , "+
				"DID BLOB , DID_Str varchar(32), FID BLOB, "+
				"FID_Str varchar(32) );";
		W_db.execSQL(""+sql_cmd);
		
		sql_cmd = "Create table IF not EXISTS tbServerList"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , "+
				"DID_Str varchar(32), SN_Str varchar(8), Flag varchar(1) );";
		W_db.execSQL(""+sql_cmd);
		
		sql_cmd = "Create table IF not EXISTS tbPRC_TID"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID BLOB, "+
				"SDID_TID_Key BLOB, RandomKey BLOB, "+
				"TID_SN BLOB, DID_Str varchar(32), "+
				"SN_Str varchar(8), Admin_Client varchar(1), "+
				"FID BLOB, FID_Str varchar(32),  "+
				"RollingNO Integer, UpdateFlag varchar(1), Credential BLOB);";
		W_db.execSQL(""+sql_cmd);
		
		sql_cmd = "Create table IF not EXISTS tbPowerCount"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long, "+
				"CountQty integer, PowerValue integer, Event integer " +
				");";
		W_db.execSQL(""+sql_cmd);
		
		sql_cmd = 	"Create table IF not EXISTS tbDeleteList"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , UserName varchar(16), "+
				"DID_Str varchar(16), SN_Str varchar(8), "+
				"FID_Str varchar(32), OTA_Del varchar(1));";
		W_db.execSQL(""+sql_cmd);	
		
		sql_cmd = 	"Create table IF not EXISTS tbModalParam"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"DID_Str varchar(32), CustomerID_Str varchar(4),  "+
				"ModalID_Str varchar(4), ParamID BLOB, "+
				"ParamID_Str varchar(2), ParamName varchar(10), "+
				"Value BLOB, Value_Str varchar(10), "+
				"ParamSync varchar(1));";
		W_db.execSQL(""+sql_cmd);	
			
		sql_cmd = 	"Create table IF not EXISTS tbAccessRight"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"DID_Str varchar(32), FID_Str varchar(32),  "+
				"SN_Access BLOB, SN_Str varchar(2), "+
				"PatternNO Integer, WeekMark BLOB, "+
				"Week_Str varchar(16), G_D varchar(1), "+				
				"MonthMark BLOB, Month_Str varchar(32), "+
				"StartTime Integer, Duration Integer, "+
				"StartDate Integer, EndDate Integer, "+
				"EndTime Integer, Access_Sync varchar(1), "+
				"ValidTemp varchar(1),  SettingStr varchar(100), "+
				"TempAccessCode BLOB, AccessStatus varchar(1));";
		W_db.execSQL(""+sql_cmd);	
				
		sql_cmd = 
				"Create table IF not EXISTS tbtemp_DeviceList"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32), "+
				"SDID_TID_Key BLOB ,  TID_SN BLOB, "+
				"RandomKey BLOB, TID_SN_Str varchar(3));";
		W_db.execSQL(""+sql_cmd);	
				
		sql_cmd = 
				"Create table IF not EXISTS tbFW_Event"+AddTemp+
				"(SN INTEGER PRIMARY KEY AUTOINCREMENT , ModelID varchar(4), "+
				"FW_Version carchar(8) ,  Event varchar(100), Qty Integer);";
		W_db.execSQL(""+sql_cmd);	
						
		// Closing here makes any handle the caller held from the same helper unusable until it is
		// requested again.
		W_db.close();	
	}
	
	/**
	 * Drops each known table name with the given prefix. With "Temp_" it clears the copies; with
	 * an empty prefix it would drop the live tables.
	 */
	private static void DropNowTables(String AddTemp, SQLiteDatabase W_db){
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbParam" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbClientList" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbSecurity" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbDeviceList" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbLog" );	
		
		// Catches tables with the prefix that the fixed list does not name, such as per-device log
		// copies.
		String[] selectionArgs = { AddTemp+"%" };
		Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs[0]+"'" +
				" and type='table' ", null);
		if (table_cursor.moveToFirst()) {
			while (!table_cursor.isAfterLast()){
				String TableNM = table_cursor.getString(0);
				W_db.execSQL("DROP TABLE IF EXISTS "+TableNM );
				table_cursor.moveToNext();
			}
		}
		table_cursor.close();
		
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbBlackList" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbServerList" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbPRC_TID" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbPowerCount" );		
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbDeleteList" );	
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbModalParam" );
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbAccessRight" );		
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbNewSeqNO" );			
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbtemp_DeviceList" );			
		W_db.execSQL("DROP TABLE IF EXISTS "+AddTemp+"tbFW_Event" );	
	}
	
	/**
	 * Formats the first row of Log_cursor through LogData and builds the same content line and
	 * file name as the overload below, then closes the cursor.
	 */
	public static void TransferLog_DB(Cursor Log_cursor, String DeviceNM, String JoinTime, 
		String formalNM, String  NickNM) throws IOException{
		
		String data = LogData(Log_cursor);
		String Content_Str = 
				formalNM+", "+NickNM+", "+data;
		String File_Str = DeviceNM.replace(" ", "")+"_"+
				JoinTime.replace(" ", "_")+".txt";
		File_Str = File_Str.replace( ":", "_" );
	
		Log_cursor.close();
	}

	/**
	 * Appends "data, formalNM, NickNM" to the device's log file. It returns true when the entry
	 * was rejected as older than the file's last line, and false when it was written.
	 */
	public static boolean TransferLog_DB(
		String data, String DeviceNM, 
		String JoinTime, String formalNM, 
		String  NickNM, long DateValue, 
		boolean Log_Value) throws IOException{
		boolean Reject_Value = false;
		String Content_Str = 
				data+", "+
				formalNM+", "+
				NickNM+"\n";
		// Spaces are removed from the device name, and spaces and colons in the join time become
		// underscores. For example, "Lock A" with "1 2:3" gives "LockA_1_2_3.txt".
		String File_Str = DeviceNM.replace(" ", "")+"_"+
				JoinTime.replace(" ", "_")+".txt";
		File_Str = File_Str.replace( ":", "_" );
		
		// Reject entries older than the last line already in the log file
		if( Log_Value == true ){
			// This pattern is 19 characters long, matching the 19-character prefix GetLastLine
			// returns in its default mode.
			SimpleDateFormat curFormater = 
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateObj = null;			
			long LastDate = 0;
			
			File sdCard = Environment.getExternalStorageDirectory();
			
			try {
				// A missing or empty file makes GetLastLine return "". Parsing "" throws
				// ParseException, dateObj stays null, and the entry is accepted.
				dateObj = curFormater.parse(
					GetLastLine(sdCard.getAbsolutePath()+"/"+GlobalVar.imagePhth+"Logs/"+File_Str,""));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if( dateObj != null ){
				LastDate = dateObj.getTime();
				
				// Only a strictly earlier DateValue is rejected; an entry with the same timestamp
				// as the last line is still written.
				if( DateValue < LastDate )
					Reject_Value = true;
			}
		}
		
		// Also reached when Log_Value is false, which skips the ordering check entirely.
		if( Reject_Value == false ){
			file_stream.writeText_log( GlobalVar.imagePhth+"Logs/", 
					File_Str, Content_Str, true);	
		}	

		return Reject_Value;
	}	
	
	/*===For nickname / name change===*/
	public static void TransferLog_DB(
		String DeviceNM, 
		String JoinTime, 
		String fromNM, 
		String toNM) throws IOException{	
		// "All_Locks" is a reserved device name. It writes one "Set name" line through
		// handle_all_file for the whole Logs directory, and JoinTime and fromNM are then ignored.
		if( DeviceNM.equals("All_Locks") == false ){
			String data = "";
			
			// An empty toNM records a nickname removal instead of a new nickname.
			if( toNM.equals("") == false ) {
				data =MyApp.mSDF.format(
					new Date(System.currentTimeMillis()))+
					", Set nickname "+toNM+"\n";  
			}else {
				data =MyApp.mSDF.format(
					new Date(System.currentTimeMillis()))+
					", Remove nickname "+"\n";  
			}
			
			String File_Str = DeviceNM.replace(" ", "")+"_"+
				JoinTime.replace(" ", "_")+".txt";
			File_Str = File_Str.replace( ":", "_" );
			
			file_stream.writeText_log( GlobalVar.imagePhth+"Logs/", 
				File_Str, data, true);	
		}else{
			String data = MyApp.mSDF.format(
				new Date(System.currentTimeMillis()))+
				", Set name "+toNM+"\n";					
			file_stream.handle_all_file(GlobalVar.imagePhth+"Logs/", data);
		}
	}
	
	/**
	 * Appends a timestamped "Set Lock name" line to the file named from DeviceNM and JoinTime by
	 * the same rule as the other writers.
	 */
	public static void TransferLog_LockNM(
		String DeviceNM, 
		String JoinTime, 
		String LockNM) throws IOException{
		
		String File_Str = DeviceNM.replace(" ", "")+"_"+
				JoinTime.replace(" ", "_")+".txt";
		File_Str = File_Str.replace( ":", "_" );
		String data = MyApp.mSDF.format(
			new Date(System.currentTimeMillis()))+
			", Set Lock name "+LockNM+"\n";					
		file_stream.writeText_log(GlobalVar.imagePhth+"Logs/", File_Str, data, true);
	}

	/**
	 * Counts lines by reading the whole file. A missing or unreadable file yields 0, the same as
	 * an empty file.
	 */
	public static int GetLineQty(String FileNM) throws IOException{
		String sCurrentLine = "";
		int line_qty = 0;
		try {
			BufferedReader br = new BufferedReader(
					new FileReader(FileNM));	
			while ((sCurrentLine = br.readLine()) != null) {
				line_qty++;
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			line_qty = 0;
		}
		return line_qty;
	}
	
	/**
	 * Reads the file to its end and returns a piece of the final line only. An empty file gives
	 * "", and an open or read failure also returns "".
	 */
	public static String GetLastLine(String FileNM, String GetLogSN) throws IOException{
		String sCurrentLine = "";
		String lastLine = "";
		int  StartNO;
		try {
			BufferedReader br = new BufferedReader(
					new FileReader(FileNM));
			// The exact string "LogSN" selects this mode; any other value, including "", selects
			// the timestamp mode.
			if( GetLogSN.equals("LogSN") ){	
				while ((sCurrentLine = br.readLine()) != null) {
					lastLine = sCurrentLine;
					// Keep only the text after the last comma
					StartNO = lastLine.lastIndexOf(",");
					// Keeps the text after the last comma, e.g. "a, b, 42" gives " 42". A line
					// without a comma is kept whole, because lastIndexOf gives -1.
					lastLine = lastLine.substring( StartNO+1, lastLine.length() );
				}
			}else{
				while ((sCurrentLine = br.readLine()) != null) {
					lastLine = sCurrentLine;
					// Takes the leading timestamp of each line, so every line must be at least 19
					// characters long.
					lastLine = lastLine.substring( 0, 19 );
				}				
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return lastLine;
	}

	/*===Formats the first log row as a text line===*/
	public static String LogData(Cursor Log_cursor) throws IOException{
		// Formats only the cursor's first row into a comma-terminated line and closes the cursor
		// before returning.
		String data_Str = "";
		int col_qty = Log_cursor.getColumnCount();
		StringBuilder dataCode = new StringBuilder();
		// The move result is not checked, so the cursor must hold at least one row.
		Log_cursor.moveToFirst();
		
		for(int i=0 ; i < col_qty ; i++ ){
			// Only integer and text cells are considered; null, float and blob cells add nothing
			// to the line.
			switch( Log_cursor.getType(i) ){
			case Cursor.FIELD_TYPE_INTEGER :	
			case Cursor.FIELD_TYPE_STRING :	
				// Column 1 holds epoch milliseconds, rendered with the app-wide MyApp.mSDF format.
				if(i == 1){			
					dataCode.append( MyApp.mSDF.format(
						new Date(Log_cursor.getLong(1)))+"," );
				}else if(i == 3){
					// Column 3 holds an event code, turned into text by NewShowUI.PrintEvent using
					// the shared context. Other columns are left out.
					data_Str = NewShowUI.PrintEvent(Log_cursor.getInt(i), mContext);
					dataCode.append( data_Str+"," );
				}
				
				break;
			}					
		}// end for		
		dataCode.append("\n");
		Log_cursor.close();
		return dataCode.toString();
	}

	/**
	 * Splits the combined tbLog into one table per device, named tbLog_<DID_Str>. It does nothing
	 * unless exactly one table matches "tbLog%", so a database that already has per-device tables,
	 * or none, is left alone.
	 */
	private static void SplitLog(SQLiteDatabase W_db){
		String[] Logtable ;
		String[] selectionArgs = { "tbLog%" };
		Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs[0]+"'" +
				" and type='table' ", null);
		if( table_cursor.getCount() != 1 ){
			return;
		}
		
		String SQL_Str = "SELECT distinct DID_Str FROM tbLog";
		Cursor log_cursor = W_db.rawQuery(SQL_Str , null);
		// One slot for each distinct DID_Str. Zero devices gives an empty array, and both loops
		// are skipped.
		Logtable = new String[log_cursor.getCount()];
		if(Logtable != null){
			StringBuilder sql = new StringBuilder();			
			log_cursor.moveToFirst();
			for(int i = 0 ; i < Logtable.length ; i++){		
				// Example: a DID_Str of "A1B2" gives the table "tbLog_A1B2".
				Logtable[i] = "tbLog_"+log_cursor.getString(0);
				
				String sql_cmd = "Create table IF not EXISTS "+Logtable[i]+
					"(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , UserNM varchar(16) , Event Integer, "+
					"DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, "+
					"NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));" ;
					W_db.execSQL(""+sql_cmd);
					
				log_cursor.moveToNext();
			}// end for			
		}// end if(Logtable != null)	
		
		log_cursor.close();

		for(int k = 0 ; k < Logtable.length ; k++){
		// This cursor is read only for column names, which SQLite reports even when no rows match.
		Cursor cursor = W_db.rawQuery(
				"SELECT  * FROM tbLog where DID_Str= ?",
				new String[] { Logtable[k] } );
		int col_qty = cursor.getColumnCount();
		String columnNM = "";
		for(int i=0 ; i < col_qty ; i++){		
			if(i==col_qty-1){
				columnNM = columnNM+cursor.getColumnName(i);
			}else{
				columnNM = columnNM+cursor.getColumnName(i)+", ";
			}		
		}// end for
		
		// Recovers the device id by skipping the six characters of "tbLog_", e.g. "tbLog_A1B2"
		// gives "A1B2".
		String DID_Str = (String) Logtable[k].subSequence(
			6, Logtable[k].length());
		
		String SQL_insert = "INSERT INTO "+Logtable[k]+
			"("+columnNM+")  SELECT "+columnNM+
			" from tbLog where DID_Str=?;";
		// The id is bound as a parameter, so only that device's rows are copied into its table.
		W_db.execSQL(SQL_insert, new Object[] { DID_Str });			
		}// end for
	}
	
	/**
	 * Recreates an empty log table for each log table found, using the name minus its first five
	 * characters. It is meant to run after the Temp_ renames.
	 */
	private static void CreateLogTable(SQLiteDatabase W_db){
		// The leading % matches Temp_-prefixed names as well as the live log names.
		String[] selectionArgs = { "%tbLog%" };
		Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs[0]+"'" +
				" and type='table' ", null);
		
		if (table_cursor.moveToFirst()) {
			while (!table_cursor.isAfterLast()) {
				StringBuilder sql = new StringBuilder();		
				String TableNM = table_cursor.getString(0);
				// Example: "Temp_tbLog_A1B2" gives "tbLog_A1B2", while a bare "tbLog" gives "".
				TableNM = TableNM.substring(5, TableNM.length());
				// Names shorter than five characters after stripping, such as the "" from "tbLog",
				// are skipped, so no table with an empty name is attempted.
				if( TableNM.length() >= 5 ){
					sql.append( "Create table IF not EXISTS "+TableNM+
						"(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , UserNM varchar(16) , Event Integer, "+
						"DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, "+
						"NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));" );
					W_db.execSQL(sql.toString());		
	
					sql.append( "CREATE UNIQUE INDEX IndexKey ON "+TableNM+
							"(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)" ) ;
					W_db.execSQL(sql.toString());			
				}
				table_cursor.moveToNext();
			}
		}
		table_cursor.close();
	}	
}// end class TransferDB
