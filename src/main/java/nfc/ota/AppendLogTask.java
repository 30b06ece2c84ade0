/*
 * Records an event for a device in tbLog, then deletes that device's log file. The file name comes
 * from the device name and the formatted join time of its client row whose SN_Str is '00'. The
 * writable database taken from the shared helper is closed before returning.
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;

import java.io.IOException;
import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class AppendLogTask {
	public static void AppendLog(long time_long, String user_name,
			int event_code, byte[] DID, String FID_Str, int LogSN, Context c) {
		API_DBHelper helper = API_DBHelper.getInstance(c);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String selectQuery = "select JoinTime from tbClientList where DID_Str=? and SN_Str='00' ";
		Cursor cursor_client = W_db.rawQuery(selectQuery,
				new String[] { DID_Str });
		cursor_client.moveToFirst();
		String JoinTime = "";
		if (cursor_client.getCount() > 0) 
			JoinTime = MyApp.mSDF.format(new Date(cursor_client.getLong(0)));
		cursor_client.close();
		
		//add DeviceNM
		String DeviceNM = ""; 
		selectQuery = "select DeviceNM from tbDeviceList where DID_Str=? and SN_Str='00' ";
		Cursor cursor_device = W_db.rawQuery(selectQuery, new String[] { DID_Str });
		if (cursor_device.getCount() > 0) {
			cursor_device.moveToFirst();
			DeviceNM = cursor_device.getString(0);	// 0:DeviceNM	
		}
		cursor_device.close();
		
		// File name = DeviceNM_JoinTime.txt
		String File_Str = DeviceNM.replace(" ", "") + "_" + JoinTime.replace(" ", "_") +".txt";
		File_Str = File_Str.replace(":", "_");
		API_DBHelper.appendLog(time_long, user_name, event_code, DID, FID_Str,
				LogSN, "", "1", "0", W_db, "tbLog");
		String FilePath = GlobalVar.imagePhth + "Logs/" + File_Str;
		try {
			file_stream.DeleteFile(FilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		W_db.close();
	}
}
