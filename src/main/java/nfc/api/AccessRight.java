/*
 * Converts lock access rights between three forms: an AccessData object, a 16-byte code and rows
 * of tbAccessRight. In the code, byte 0 is the pattern and byte 1 the week mark. Bytes 2 to 5 hold
 * the month mark in the reverse of AccessData's order. Five two-byte fields follow at offsets 6,
 * 8, 10, 12 and 14 for StartTime, Duration, StartDate, EndDate and EndTime. SaveAccessRight and
 * the byte-code importers write rows, InsertAccessDB binds a row saved without a device id to its
 * device, and DB_ToAccessData and AccessRightInfo read rows back. AccessRightInfo depends on the
 * static context set by the constructor, so an AccessRight must be constructed before it is
 * called.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;

import java.text.SimpleDateFormat;

import nfc.api.general_fun.String_Byte;

public class AccessRight {

	public static class AccessData_1 {
		int PatternNO;
		byte WeekMark;
		byte[] MonthMark;
		int StartTime;
		int Duration;
		int StartDate;
		int EndDate;
		int EndTime;
	}

	/**
	 * Default code: pattern 0, week mark 0x01, month mark and times zero, and EndDate 0xFFFF
	 * (65535). These are the same values DB_ToAccessData gives a row whose week mark is empty.
	 * SaveAccessRight replaces this array with the last code it builds.
	 */
	public static byte[] temp_AccessData = { 0x00, 0x01, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
			0x00, 0x00 };
	/**
	 * Holds the same default code that temp_AccessData starts with; nothing in this class
	 * reassigns it.
	 */
	public static byte[] Std_AccessData = { 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00,
			0x00 };
	
	/**
	 * Set by the constructor and read by AccessRightInfo for SummaryMaker and for its fallback
	 * text; because it is static, the most recently constructed instance's context is the one
	 * used.
	 */
	private static Context UI_context = null;
	private static API_DBHelper helper;
    private static SQLiteDatabase W_db;
    
    private static  SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public AccessRight(Context c) {
		UI_context = c;
		
	}
	
	
	/*==============================================*/
	public static byte[] SaveAccessRight(AccessData GetData, String DID_Str, String FID_Str, String Access_Str, SQLiteDatabase W_db) throws Exception {
		
		// PassData is the caller's object itself, so the month reversal below also changes
		// GetData.MonthMark.
		AccessData PassData = GetData;
		byte[] CombineValue = new byte[16];
		CombineValue[0] = (byte) PassData.PatternNO;
		CombineValue[1] = PassData.WeekMark;
		// Reversal example: a MonthMark of {A,B,C,D} becomes {D,C,B,A}, and that order goes both
		// into bytes 2 to 5 and into the stored row.
		byte[] passInfo_Month = new byte[4];
		for (int i = 0; i < 4; i++)
			passInfo_Month[i] = PassData.MonthMark[(3 - i)];
		PassData.MonthMark = passInfo_Month;
		for (int i = 0; i < 4; i++)
			CombineValue[(i + 2)] = PassData.MonthMark[i];

		byte[] StartTime_byte = String_Byte
				.IntToBytes(PassData.StartTime);
		byte[] Duration_byte = String_Byte.IntToBytes(PassData.Duration);
		byte[] StartDate_byte = String_Byte
				.IntToBytes(PassData.StartDate);
		byte[] EndDate_byte = String_Byte.IntToBytes(PassData.EndDate);
		byte[] EndTime_byte = String_Byte.IntToBytes(PassData.EndTime);
		// Each int keeps only the bytes at indices 2 and 3 of IntToBytes' result. ToAccessData and
		// the importers put those two bytes back at indices 2 and 3 of a zeroed 4-byte array
		// before BytesToInt, so decoding restores exactly what those two bytes held.
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 6)] = StartTime_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 8)] = Duration_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 10)] = StartDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 12)] = EndDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 14)] = EndTime_byte[(i + 2)];
		}

		String_Byte.bytArrayToHex(CombineValue);
		
		// Replaces the shared static array, so any later reader of temp_AccessData gets this code.
		temp_AccessData = CombineValue;
		
		Cursor cursor = W_db.rawQuery("SELECT * FROM tbAccessRight ", null);
		cursor.getCount();
		cursor.moveToFirst(); // 記得把指標移到第一筆。
		for (int i = 0; i < cursor.getCount(); i++) {
			String DID_t = cursor.getString(1);
			String FID_t = cursor.getString(2);
			String Access_t = cursor.getString(4);
			
			cursor.moveToNext(); // 把指標移到下一筆。
		}
		// An empty device id stores a pending row. Earlier empty-id rows are deleted first so only
		// one remains, and InsertAccessDB later attaches the DID, FID and serial to it.
		if (DID_Str.equals("")) {
			String selectQuery = "Delete from tbAccessRight where DID_Str=''";
			W_db.execSQL(selectQuery);
			// Access_Str supplies the setting text only when the object carries none.
			if( PassData.PrimitiveData.equals("") )
				PassData.PrimitiveData= Access_Str;
			API_DBHelper.appendAccessRight("", "", new byte[0],
					PassData.PatternNO, new byte[] { PassData.WeekMark }, "1",
					PassData.MonthMark, PassData.StartTime,
					PassData.Duration, PassData.StartDate,
					PassData.EndDate, PassData.EndTime, "", "", 
					  PassData.PrimitiveData, new byte[0], W_db, "tbAccessRight");
		} else {
			// 如果重複出現兩筆以上相同UID就過濾
			Cursor access_cursor = W_db.rawQuery(
					"SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
					new String[] { DID_Str, FID_Str });
			// With two or more rows for this DID and FID, the serial blob in column 3 of the last
			// row is kept. Every matching row is deleted and one new row with that serial is
			// appended. The cursor is then requeried so the update below sees exactly that row.
			access_cursor.moveToLast();
			if (access_cursor.getCount() > 1) {
				byte[] SN_byte = access_cursor.getBlob(3);
				String selectQuery = "Delete from tbAccessRight where DID_Str=? and FID_Str=?";
				W_db.execSQL(selectQuery, new String[] { DID_Str, FID_Str });
				
				API_DBHelper.appendAccessRight(DID_Str, FID_Str,
						SN_byte, PassData.PatternNO, new byte[] { PassData.WeekMark },
						"1", PassData.MonthMark, PassData.StartTime,
						PassData.Duration, PassData.StartDate,
						PassData.EndDate, PassData.EndTime, "", "", PassData.PrimitiveData,
						new byte[0], W_db, "tbAccessRight");
				access_cursor.close();
				access_cursor = W_db
				.rawQuery(
						"SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
						new String[] { DID_Str, FID_Str });
				
				
			} 

			access_cursor.moveToFirst(); // 記得把指標移到第一筆。 
			// The update runs only when a row exists; with no row for this DID and FID nothing is
			// stored and only the code is returned. Every save marks Access_Sync and G_D as "1".
			if (access_cursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				String Week_Str = String_Byte.bytArrayToHex(new byte[] { PassData.WeekMark });
				String Month_Str = String_Byte.bytArrayToHex(PassData.MonthMark);  
				values.put("PatternNO", PassData.PatternNO); 
				values.put("WeekMark", new byte[] { PassData.WeekMark });
				values.put("Week_Str", Week_Str);
				values.put("G_D", "1");
				values.put("MonthMark", PassData.MonthMark);
				values.put("Month_Str", Month_Str);
				values.put("StartTime", PassData.StartTime);
				values.put("Duration", PassData.Duration); 
				values.put("StartDate", PassData.StartDate);
				values.put("EndDate", PassData.EndDate);
				values.put("EndTime", PassData.EndTime);
				values.put("Access_Sync", "1");
				values.put("SettingStr", PassData.PrimitiveData);
				
				W_db.update("tbAccessRight", values,
						"DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str  });

			}
			access_cursor.close();
		}
		return CombineValue;
	
	}
	
	public static String AccessRightInfo( String DID_Str, String FID_Str, SQLiteDatabase R_db){
		Cursor access_cursor = R_db.rawQuery(
				"SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
				new String[] { DID_Str, FID_Str });
		access_cursor.moveToLast();
		access_cursor.getCount();
		access_cursor.moveToLast();
		if (access_cursor.getCount() > 0) {
			access_cursor.getInt(11);
			
			
			access_cursor.getInt(12);  
			   
			access_cursor.getInt(13);
			 
			access_cursor.getInt(14);
			
			// StartTime/Duration are minutes; StartDate/EndDate are days since 1970
			
			long StartTime = access_cursor.getInt(11) * (1000 * 60);  // 从0点开始的分钟数
			long Duration = access_cursor.getInt(12) *  (1000 * 60);
			long StartDate = access_cursor.getInt(13) *  (1000 *60 *60 *24L);  
			long EndDate = access_cursor.getInt(14) *  (1000 *60 *60 *24L);
			
			long Start_Time =  StartDate + StartTime;
			long End_Time = Start_Time + Duration;
			long AddOneDay = EndDate + (1000 * 60 *60 *24L); // 到 EndTime 的日期。
			
			if( End_Time> AddOneDay){
				End_Time = AddOneDay;
			}
			String start_str = mDate.format(Long.valueOf(Start_Time));
			String  end_str = mDate.format(Long.valueOf(End_Time));
			String start_Time_Fun = "Access right: "+start_str+" to "+end_str;
			
		}
		
		String ReturnStr = "";
		AccessData tempAccess = new AccessData();
		SummaryMaker GetAccessStr = null;
		// The cursor is still on the last matching row, and DB_ToAccessData closes it. With no
		// rows, GetAccessStr stays null, so make() throws and the catch returns the all-time
		// summary text; any other failure inside make() gives the same text.
		if (access_cursor.getCount() > 0) {
			tempAccess = DB_ToAccessData(access_cursor);
			GetAccessStr = new SummaryMaker(UI_context, tempAccess);
		}
		
		
		try {
			ReturnStr = GetAccessStr.make();
		} catch (Exception e) {
			ReturnStr = UI_context.getResources().getString(R.string.summary_all_time);
		}
		return ReturnStr;
	}


	
	/**
	 * Opens its own writable database instead of taking one as a parameter.
	 */
	public static void InsertAccessDB(String DID_Str, String FID_Str, byte[] SN, Context mContext){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		Cursor temp_cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=''", null);
		temp_cursor.getCount();
		ContentValues values = new ContentValues();
		String SN_Str = String_Byte.bytArrayToHex(SN);
		
		values.put("DID_Str", DID_Str);  
		values.put("FID_Str", FID_Str);
		values.put("SN_Access", SN);
		values.put("SN_Str", SN_Str);
		
		// The update writes DID, FID, the serial and its hex form into every empty-id row, which
		// SaveAccessRight leaves as at most one. The delete then removes any empty-id rows still
		// left. That means a call with an empty DID_Str deletes the pending row instead of binding
		// it.
		W_db.update("tbAccessRight", values, "DID_Str=?",new String[] { ""});
		String selectQuery = "Delete from tbAccessRight where DID_Str=''";
		W_db.execSQL(selectQuery);
	} 
	
	
	/**
	 * Builds the code from the cursor's current row. The week blob needs at least 1 byte and the
	 * month blob at least 4. The month bytes are copied unreversed because rows hold them in code
	 * order.
	 */
	public static byte[] TransferDB_Access(Cursor access_cursor) {
		int PatternNO = access_cursor.getInt(5)*2; // 2 times 
		// Doubling then casting wraps large patterns: 3 becomes 6, while 200 becomes 400, which is
		// stored as the signed byte -112.
		byte PatternByte = (byte)PatternNO;

		byte[] Week_byte = access_cursor.getBlob(6);
		byte[] Month_byte = access_cursor.getBlob(9);
		
		byte[] StartTime_byte = String_Byte
				.IntToBytes(access_cursor.getInt(11));
		byte[] Duration_byte = String_Byte.IntToBytes(access_cursor
				.getInt(12));
		byte[] StartDate_byte = String_Byte
				.IntToBytes(access_cursor.getInt(13));
		byte[] EndDate_byte = String_Byte.IntToBytes(access_cursor
				.getInt(14));
		byte[] EndTime_byte = String_Byte.IntToBytes(access_cursor
				.getInt(15));

		byte[] CombineValue = new byte[16];
		CombineValue[0] = PatternByte;
		CombineValue[1] = Week_byte[0];

		for (int i = 0; i < 4; i++) {
			CombineValue[(i + 2)] = Month_byte[i];
		}

		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 6)] = StartTime_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 8)] = Duration_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 10)] = StartDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 12)] = EndDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 14)] = EndTime_byte[(i + 2)];
		}
		return CombineValue;
	}

	/**
	 * 依據傳入的 AccessData 輸出 Access Byte Code
	 * 
	 * @param PassAccess
	 *            the access data to encode
	 * 
	 */
	public static byte[] TransferDB_Access(AccessData PassAccess) {

		// Same layout as the cursor version, except that the month is reversed here because
		// AccessData holds the opposite order; unlike SaveAccessRight, this leaves PassAccess
		// unchanged.
		int PatternNO = PassAccess.PatternNO*2; // 2 times 
		byte PatternByte = (byte)PatternNO;
		

		byte[] Week_byte = new byte[1];
		Week_byte[0] = PassAccess.WeekMark;
		byte[] Month_byte = PassAccess.MonthMark;

		byte[] StartTime_byte = String_Byte.IntToBytes(PassAccess.StartTime);
		byte[] Duration_byte = String_Byte.IntToBytes(PassAccess.Duration);
		byte[] StartDate_byte = String_Byte
				.IntToBytes(PassAccess.StartDate);
		byte[] EndDate_byte = String_Byte.IntToBytes(PassAccess.EndDate);
		byte[] EndTime_byte = String_Byte.IntToBytes(PassAccess.EndTime);

		byte[] CombineValue = new byte[16];
		CombineValue[0] = PatternByte;
		CombineValue[1] = Week_byte[0];

		for (int i = 0; i < 4; i++) {
			CombineValue[(i + 2)] = Month_byte[(3 - i)];
		}

		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 6)] = StartTime_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 8)] = Duration_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 10)] = StartDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 12)] = EndDate_byte[(i + 2)];
		}
		for (int i = 0; i < 2; i++) {
			CombineValue[(i + 14)] = EndTime_byte[(i + 2)];
		}
		return CombineValue;
	}

	// Byte to DB Access
	public static void ByteToDBAccess(byte[] byteCode, byte[] AesAccess,
			String DID_Str, String FID_Str, byte[] SN, String Access_Str,
			SQLiteDatabase W_db) {

		ContentValues values = new ContentValues();
		// Each two-byte field from offsets 6 to 15 goes into indices 2 and 3 of a zeroed 4-byte
		// array, which undoes the packing done by TransferDB_Access.
		byte[] Start_Time_byte = new byte[4];
		Start_Time_byte[2] = byteCode[6];
		Start_Time_byte[3] = byteCode[7];
		int StartTime_int = (int) String_Byte.BytesToInt(Start_Time_byte);

		byte[] Duration_byte = new byte[4];
		Duration_byte[2] = byteCode[8];
		Duration_byte[3] = byteCode[9];
		int Duration_int = (int) String_Byte.BytesToInt(Duration_byte);

		byte[] Start_Date_byte = new byte[4];
		Start_Date_byte[2] = byteCode[10];
		Start_Date_byte[3] = byteCode[11];
		int StartDate_int = (int) String_Byte.BytesToInt(Start_Date_byte);

		byte[] EndDate_byte = new byte[4];
		EndDate_byte[2] = byteCode[12];
		EndDate_byte[3] = byteCode[13];
		int EndDate_int = (int) String_Byte.BytesToInt(EndDate_byte);

		byte[] EndTime_byte = new byte[4];
		EndTime_byte[2] = byteCode[14];
		EndTime_byte[3] = byteCode[15];
		int EndTime_int = (int) String_Byte.BytesToInt(EndTime_byte);   

		// Appends without deleting earlier rows, so repeated imports for one DID and FID leave
		// several rows until SaveAccessRight's duplicate branch reduces them to one. Code byte 0
		// is not stored, and the month bytes are kept in code order.
		API_DBHelper.appendAccessRight(DID_Str, FID_Str, SN, 0, // Pattern 固定傳入0
				new byte[] { byteCode[1] },  "1",
				new byte[] { byteCode[2], byteCode[3], byteCode[4], byteCode[5] }, StartTime_int,
				Duration_int, StartDate_int, EndDate_int, EndTime_int, "", "",
				Access_Str,  AesAccess, W_db, "tbAccessRight");
		
	}


	// Byte to DB Access, replacing any previous entry  
	public static void UpdateClientAccessText( byte[] byteCode, byte[] AesAccess,
			String DID_Str, String FID_Str, byte[] SN, String Access_Str,
			SQLiteDatabase W_db) {

		ContentValues values = new ContentValues();
		
		// Decodes the fields exactly as ByteToDBAccess does; the difference is the delete before
		// appending, which leaves exactly one row for the pair.
		byte[] Start_Time_byte = new byte[4];
		Start_Time_byte[2] = byteCode[6];
		Start_Time_byte[3] = byteCode[7];
		int StartTime_int = (int) String_Byte.BytesToInt(Start_Time_byte);

		byte[] Duration_byte = new byte[4];
		Duration_byte[2] = byteCode[8];
		Duration_byte[3] = byteCode[9];
		int Duration_int = (int) String_Byte.BytesToInt(Duration_byte);

		byte[] Start_Date_byte = new byte[4];
		Start_Date_byte[2] = byteCode[10];
		Start_Date_byte[3] = byteCode[11];
		int StartDate_int = (int) String_Byte.BytesToInt(Start_Date_byte);

		byte[] EndDate_byte = new byte[4];
		EndDate_byte[2] = byteCode[12];
		EndDate_byte[3] = byteCode[13];
		int EndDate_int = (int) String_Byte.BytesToInt(EndDate_byte);

		byte[] EndTime_byte = new byte[4];
		EndTime_byte[2] = byteCode[14];
		EndTime_byte[3] = byteCode[15];
		int EndTime_int = (int) String_Byte.BytesToInt(EndTime_byte);

		// Edit 1: Remove previous access information
		String selectQuery = "Delete from tbAccessRight where DID_Str=? and FID_Str=?";
		W_db.execSQL(selectQuery, new String[] { DID_Str, FID_Str });

		// Edit 2: Add new  access information
		API_DBHelper.appendAccessRight(DID_Str, FID_Str, SN, 0, // Pattern 固定傳入0
				new byte[] { byteCode[1] },  "1",
				new byte[] { byteCode[2], byteCode[3], byteCode[4], byteCode[5] }, StartTime_int,
				Duration_int, StartDate_int, EndDate_int, EndTime_int, "", "",
				Access_Str,  AesAccess, W_db, "tbAccessRight");

	}

	// Transform DB information to AccessData 
	public static AccessData DB_ToAccessData(Cursor access_cursor) {
		// Reads whatever row the cursor is on, so the caller must position it first. The cursor is
		// closed before returning and cannot be used afterwards.
		AccessData dbAccess = new AccessData();
		 
		// 從資料庫取得 ACCESSRIGHT 資料 
				// 如果是空資料就給予完整權限
				if (access_cursor.getBlob(6).length > 0) {
					// Column map: 5 is the pattern, 6 the week blob, 9 the month blob, 11 to 15
					// the five schedule ints and 18 the setting text. The month blob is reversed
					// back into AccessData order.
					dbAccess.PatternNO = access_cursor.getInt(5);
					dbAccess.WeekMark = access_cursor.getBlob(6)[0]; 
					dbAccess.MonthMark = access_cursor.getBlob(9);
					byte[] passInfo_Month = new byte[4];
					for (int i = 0; i < 4; i++){
						passInfo_Month[i] = dbAccess.MonthMark[(3 - i)];
					}	
					dbAccess.MonthMark = passInfo_Month; // GET MonthMark
					dbAccess.StartTime = access_cursor.getInt(11);
					dbAccess.Duration = access_cursor.getInt(12);
					dbAccess.StartDate = access_cursor.getInt(13); 
					dbAccess.EndDate = access_cursor.getInt(14);
					dbAccess.EndTime = access_cursor.getInt(15); 
					dbAccess.PrimitiveData = access_cursor.getString(18); 
				} else {
					// These defaults match the temp_AccessData bytes: week mark 0x01, EndDate
					// 65535 and everything else zero.
					dbAccess.PatternNO = 0;
					dbAccess.WeekMark = 0x01;
					dbAccess.MonthMark = new byte[4];
					dbAccess.StartTime = 0;
					dbAccess.Duration = 0;
					dbAccess.StartDate = 0; 
					dbAccess.EndDate = 65535;
					dbAccess.EndTime = 0; 
					dbAccess.PrimitiveData = ""; 
				}
				access_cursor.close();
				return dbAccess;
				
 
	}
	
	
	/**
	 * InputData must hold at least 16 bytes. Byte 0 is copied into PatternNO as a signed byte
	 * without halving, so a code byte 0x06 gives 6 and 0x90 gives -112.
	 */
	public static AccessData ToAccessData(byte[] InputData) {

		AccessData accessData = new AccessData();
		accessData.PatternNO = InputData[0];
		accessData.WeekMark = InputData[1];
		accessData.MonthMark = new byte[4];
		// Code bytes 2 to 5 go into indices 3 down to 0, so a code holding D,C,B,A yields a
		// MonthMark of {A,B,C,D}.
		for (int i = 0; i < 4; i++)
			accessData.MonthMark[(3 - i)] = InputData[(i + 2)];

		byte[] StartTimeByte = new byte[4];
		StartTimeByte[2] = InputData[6];
		StartTimeByte[3] = InputData[7];
		accessData.StartTime = (int) String_Byte.BytesToInt(StartTimeByte);

		byte[] DurationByte = new byte[4];
		DurationByte[2] = InputData[8];
		DurationByte[3] = InputData[9];
		accessData.Duration = (int) String_Byte.BytesToInt(DurationByte);

		byte[] StartDateByte = new byte[4];
		StartDateByte[2] = InputData[10];
		StartDateByte[3] = InputData[11];
		accessData.StartDate = (int) String_Byte.BytesToInt(StartDateByte);

		byte[] EndDateByte = new byte[4];
		EndDateByte[2] = InputData[12];
		EndDateByte[3] = InputData[13];
		accessData.EndDate = (int) String_Byte.BytesToInt(EndDateByte);

		byte[] EndTimeByte = new byte[4];
		EndTimeByte[2] = InputData[14];
		EndTimeByte[3] = InputData[15];
		accessData.EndTime = (int) String_Byte.BytesToInt(EndTimeByte);

		return accessData;
	}
	 
	
}
