/*
 * Runs as a started Android service that drives four self-repeating timers on one shared static
 * Handler: a foreground check every 5 s, a log export every minute, a low-battery scan every 8
 * hours and a firmware check every 24 hours. The export and the firmware check move their database
 * work to new threads. The export writes each flagged lock's log table to text files of 10000
 * LogSN values each and then trims the table. The firmware check refreshes tbFW_Event counts and
 * broadcasts the total to the UI. The static IsRunning flag lets a minute tick skip the export
 * while the previous one is still working.
 */
package nfc.api;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.LocalEvent_LowBattery;
import com.melrato.keybutler.ota.model.event.LocalEvent_NewFirmware;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class Log_Service extends Service{
	private Context mContext;
	private static Handler handler=new Handler();
	/**
	 * Set and cleared by the export thread in Sub_WriteFile; showTime starts an export only while
	 * it is false, so a slow export is not started a second time.
	 */
	private static boolean IsRunning = false;
	public static int test_value = 1;
	/**
	 * Repeat interval in ms of the low-battery scan: 8 h × 60 min × 60 s × 1000 ms = 28800000.
	 */
	public static int LowBatt_Event_Time = 28800000;
	public static int FW_Check_Event_Time = 86400000;//24小時 * 60分 * 60秒 * 1000豪秒 
	public static ArrayList<Firmware> FW = new ArrayList<Firmware>();
	public static ArrayList<String> Model_Tank = new ArrayList<String>();
	private API_DBHelper helper;
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service works only through start
		// requests.
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// 執行背景工作
		this.mContext = this;
		// First runs come after 5 s, 1 min, 8 h and 24 h; each runnable then reposts itself with
		// its own delay, and the loops go on until onDestroy removes them.
		handler.postDelayed(CheckBackground, 5*1000);
		handler.postDelayed(showTime, 60*1000);
		handler.postDelayed(Low_Battery_Event, LowBatt_Event_Time);
		handler.postDelayed(FW_Update_Event, FW_Check_Event_Time);
	}
	@Override
	public void onDestroy() {
		// Stops the background check, the one-minute log export loop and the event checks.
		handler.removeCallbacks(CheckBackground);
		handler.removeCallbacks(showTime);
		handler.removeCallbacks(Low_Battery_Event);
		handler.removeCallbacks(FW_Update_Event);
		super.onDestroy();
	}
	private Runnable CheckBackground = new Runnable() {
	    public void run() {
	        Check_Background.isApplicationInFront(Log_Service.this);
	        handler.postDelayed(this, 5*1000);
	    }
	};
	private Runnable showTime = new Runnable() {
	    public void run() {
	    	// A busy export skips only this tick; the repost below still happens, so the next try
	    	// comes a minute later.
	    	if(IsRunning == false)
	    		Sub_WriteFile(Log_Service.this);
	        handler.postDelayed(this, 60*1000);
	    }
	};
	
	
	
	//檢查低電量的報警事件
	private Runnable Low_Battery_Event = new Runnable() {
	    // Runs on the handler's thread, not a worker thread, and raises one LocalEvent_LowBattery
	    // per device row with LowBattery '1' and SN_Str '00'. This scan does not clear the flag,
	    // so a device that is still flagged is reported again on each run.
	    public void run() {
			API_DBHelper helper = API_DBHelper.getInstance(mContext);
	    	SQLiteDatabase W_db = helper.getWritableDatabase();
	    	String selectQuery = "select DID_Str from tbDeviceList where LowBattery='1' and SN_Str='00'";
	    	Cursor cursor_device = W_db.rawQuery(selectQuery, null);		
			cursor_device.moveToFirst();
			for(int i =0; i < cursor_device.getCount(); i++)
			{
				String DID_Str = cursor_device.getString(0);
				Event e = new LocalEvent_LowBattery(Log_Service.this, DID_Str);
				e.saveAndRefreshUI();
				cursor_device.moveToNext();
			}
			
			cursor_device.close();
	        handler.postDelayed(this, LowBatt_Event_Time);
	    }
	};
	
	//檢查韌體更新的報警事件
		private Runnable FW_Update_Event = new Runnable() {
		    // The check itself runs on its own thread inside FW_Check, so this runnable only
		    // starts it and reschedules itself every 24 hours.
		    public void run() {
		        //檢查是否硬體有更新的選項
		    	FW_Check();
		        handler.postDelayed(this, FW_Check_Event_Time);
		    }
		};
	
	/**
	 * Starts a worker thread that walks visible lock rows (HideLock not '0') and takes the first
	 * four characters of DID_Str as the model. For each model it asks FirmwareApi for the latest
	 * firmware. A model counts as outdated when that version compares newer than a device's
	 * FW_Ver. New_Qty sums the outdated devices over all such models and is broadcast through
	 * UpdateUI at the end.
	 */
	private void FW_Check()
	{
		new Thread(new Runnable() {	
			public void run() {	
				API_DBHelper helper = API_DBHelper.getInstance(mContext);
				SQLiteDatabase W_db = helper.getWritableDatabase();
				// The two lists run in parallel, so a model's HasSent flag sits at the same index
				// as its ID in Model_ID.
				class ModelList{
					ArrayList<String> Model_ID;
					ArrayList<String> HasSent;
					ModelList(){
						Model_ID = new ArrayList<String>();
						HasSent = new ArrayList<String>();
					}
				}
				//產生不重複的modal list
				String selectQuery = "";
				ModelList getModelList = new ModelList();
				Cursor modal_cursor;
				int New_Qty = 0;
				try{
					selectQuery = "SELECT DID_Str, FW_Ver FROM tbDeviceList where SN_Str='00' and HideLock<>'0' order by Lock_TwoNM";
					modal_cursor = W_db.rawQuery(selectQuery, null);
					modal_cursor.moveToFirst();
					
					for(int j = 0; j < modal_cursor.getCount(); j++)
					{
						// A failure on one device row, such as a DID_Str shorter than four
						// characters, is swallowed here; the cursor still advances to the next
						// row.
						try{
							String DID_Str = modal_cursor.getString(0);
							String FW_Ver = modal_cursor.getString(1);
							String Model_Str = DID_Str.substring(0, 4);
							if(!getModelList.Model_ID.contains(Model_Str)) {
								getModelList.Model_ID.add(Model_Str);
								getModelList.HasSent.add("0");		
							}	
							 int index = getModelList.Model_ID.indexOf(Model_Str);
							 // HasSent becomes '1' only after a new-firmware event was raised,
							 // which skips the model's later devices; each further device of a
							 // model found up to date is compared again.
							 if(getModelList.HasSent.get(index).equals("0"))
							 {
								//取得此Modal的最新韌體
								String path = GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4);
								API_SetProperty.ModalTypeTable(DID_Str, "file", mContext);
								Firmware f = FirmwareApi.getLatestFirmware(DID_Str.substring(0, 4), mContext);				
								boolean newVersion1 = false;
								boolean newVersion2 = false;
								
								if(f != null && f.version != null && !Firmware.NOT_FOUND.equals(f.version))
								{
									newVersion2 = file_stream.CompareVersion(f.version, FW_Ver);
								}
								
								// With no firmware, no version or none on the server (NOT_FOUND),
								// newVersion2 stays false and the model goes to the else branch.
								if(newVersion1 || newVersion2)
								{
									//更新資料到Infos並且
									//在Event建東西
									Infos.singleton(mContext).Append_Update_FW_Event(f);
								
									///等同目前有幾筆版本低於DB裡面目前版本的
									String SQL_Str = "select FW_Ver from tbDeviceList where FW_Ver < ? and substr(DID_Str, 1, 4)= ? and SN_Str='00' and HideLock='1'";
									Cursor cursor_DID_count = W_db.rawQuery(SQL_Str, new String[]{f.version, f.model});
									int nowQty = cursor_DID_count.getCount();
									New_Qty += cursor_DID_count.getCount();
									
									//DB裡面原先累計有幾笔
									//update event table = 0
									ContentValues data_db = new ContentValues();
									data_db.put("Qty", 0);	
									W_db.update("tbFW_Event", data_db, "ModelID=? ", new String[]{Model_Str});	
									
									//有更新目前目前最新版本累積幾筆
									//更新目前event的資料
									data_db.clear();
									data_db.put("Qty", nowQty);	
									W_db.update("tbFW_Event", data_db, "ModelID=? and FW_Version= ?", new String[]{Model_Str, f.version});	
										
									cursor_DID_count.close();
								
									//發出event broadcast
									Event e = new LocalEvent_NewFirmware(mContext, f);
									e.saveAndRefreshUI();
									
									//有處理過的modal表示不用再處理一次
									getModelList.HasSent.set(index, "1");
								}
								else //已經更新過版本了
								{
									Delete_FW_Event(f.model);
								}
								
							 }

						}catch(Exception e)
						{
						}
					modal_cursor.moveToNext();
					}
					modal_cursor.close();
				}catch(Exception e)
				{
				}
				
				//這裡是更新無檔案下載的事件
				if(New_Qty == 0) {
					ContentValues data_db = new ContentValues();
					data_db.put("Qty", 0);	
					W_db.update("tbFW_Event", data_db, null, null);	
				}
				
				//通知MainActivity update UI(更新事件數目)
				UpdateUI(New_Qty);
				}
		}).start();
	}
	
	private void Delete_FW_Event(String ModelID)
	{
		//從ModelID與現在的FW版本去確定此事件是不是需要做更新
		API_General_Fun.Event_Handle(ModelID, false, mContext);
	}
	
	private void UpdateUI(int FW_Qty)
	{
		// Sent from the worker thread; sendBroadcast may be called off the main thread.
		Intent intent = new Intent("com.android.list_filter");
		intent.putExtra("sender_pass", "MainActivity");
		intent.putExtra("FW_Qty", FW_Qty);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * For every device flagged Otp2='1', exports its table tbLog_<DID_Str> to a text file under
	 * the Logs folder, named from the device name and the client join time. It then clears the
	 * flag, so the device is skipped until the flag is set again. The file for the newest chunk is
	 * deleted and written anew on every run.
	 */
	private static void Sub_WriteFile(final Context mContext)
	{
		new Thread(new Runnable() {	
			public void run() {	
				IsRunning = true;
				API_DBHelper helper = API_DBHelper.getInstance(mContext);
				SQLiteDatabase W_db = helper.getWritableDatabase();
				Environment.getExternalStorageDirectory();
				
				//委會有LOG記錄的所有裝置
				String DID_Str, selectQuery;
				Cursor cursor_table, cursor_log_data, cursor_log_device, cursor_device, cursor_client;
				
				selectQuery = "select DID_Str from tbDeviceList where Otp2='1' and SN_Str='00'";
				cursor_table = W_db.rawQuery(selectQuery, null);
				cursor_table.moveToFirst();
				String DeviceNM = "";
				for(int i = 0; i < cursor_table.getCount(); i++)
				{
					//Warning:Log & Device List裡面的DID肯定是一樣的
					//開始查詢Log內容
					DID_Str = cursor_table.getString(0);
					selectQuery = "select max(LogSN), DID_Str, EventTime, Event, Count(*) from tbLog_" + DID_Str + " where Event<>129 order by LogSN DESC";
					// Each query first reopens the database through the helper if the shared
					// handle has been closed in the meantime; the same helper instance is also
					// used by the firmware and battery checks.
					if(!W_db.isOpen()) W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
					cursor_log_data = W_db.rawQuery(selectQuery, null);
					cursor_log_data.moveToFirst();
					// Count(*) always returns one row (the other columns from the max(LogSN) row); for
					// an empty table LogSN reads as 0.
					String Max_LogSN = Integer.toString(cursor_log_data.getInt(0));
					long Max_LogEvent = cursor_log_data.getLong(2);
					int Max_EventCode = cursor_log_data.getInt(3);
					
					//開始查詢裝置名字
					selectQuery = "select DeviceNM, DID_Str from tbDeviceList where DID_Str=?";
					if(!W_db.isOpen()) W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
					cursor_device = W_db.rawQuery(selectQuery, new String[]{DID_Str});
					if(cursor_device.getCount() > 0){
						cursor_device.moveToFirst();
						DeviceNM = cursor_device.getString(0);
					}
					
					//開始查詢Client資料
					selectQuery = "select JoinTime, UserName, NickNM from tbClientList where DID_Str=? and SN_Str='00' ";
					if(!W_db.isOpen()) W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
					cursor_client = W_db.rawQuery(selectQuery, new String[]{DID_Str});
					cursor_client.moveToFirst();
					String JoinTime = "";
					String UserNM = "";
					if(cursor_client.getCount() > 0){
						// Only the first client row is used; with no client row JoinTime stays
						// empty, so a device named "Front Door" gets the file "FrontDoor_.txt".
						JoinTime = MyApp.mSDF.format(new Date(cursor_client.getLong(0)));
						UserNM = cursor_client.getString(1);
						String NickNM = cursor_client.getString(2);
					}
					
					//加總Journey 內容成為最終TXT名稱
					String File_Str = DeviceNM.replace(" ", "") + "_" + JoinTime.replace(" ", "_");
					File_Str = File_Str.replace(":", "_");
					
					int MaxLogSN = cursor_log_data.getInt(0);
					// extNO picks the 10000-wide chunk holding the newest LogSN: 1–10000 give 0
					// and 10001–20000 give 1, while 25000 gives 24999/10000 = 2 and so "(2).txt".
					// An empty table reads 0, and (0−1)/10000 truncates to 0 in Java.
					int extNO = (MaxLogSN-1)/10000;
					cursor_log_data.getInt(0);
					
					if(extNO > 0)
						File_Str = File_Str + "(" + Integer.toString(extNO) + ")" + ".txt";
					else //沒超過10000都存成.txt
						File_Str = File_Str + ".txt";
					
					//先移除以前的TXT
					try {
						file_stream.DeleteFile(GlobalVar.imagePhth + "Logs/" + File_Str);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					//產生新的TXT
						LogShow.Log_Show("WriteLogTime", "Start" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
						// Chunk 0 starts at -1 so that every LogSN up to 10000 is included and no
						// "........." lead line is written. Later chunks cover extNO*10000+1 to
						// (extNO+1)*10000.
						if(extNO==0){
							WriteLogFile(-1, (extNO+1)*10000, File_Str, DID_Str, W_db, mContext);
						}else{
							WriteLogFile(extNO*10000+1, (extNO+1)*10000, File_Str, DID_Str, W_db, mContext);
						}
						LogShow.Log_Show("WriteLogTime", "End" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
						
						selectQuery = "select LogSN from tbLog_" + DID_Str + " where Event<>129 order by LogSN DESC";	
						if(!W_db.isOpen()) W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
						// The rows are ordered DESC, so moveToLast lands on the smallest remaining
						// LogSN, after WriteLogFile has already cut the table to its newest 12000
						// rows.
						cursor_log_device = W_db.rawQuery(selectQuery, null);
						if(cursor_log_device.moveToLast()) {	// none when the lock logged only reboots (129)
						
						int Log_extNO = cursor_log_device.getInt(0);
						cursor_log_device.getInt(0);
						int PreLog_extNO = Log_extNO/10000;
						
						
	
						//刪除前一個TXT(剛好沒抓滿10000筆的狀況)
						if(extNO == PreLog_extNO + 1 && (cursor_log_device.getInt(0) % 10000) > 9000 - 100)
						{
							// Here extNO equals PreLog_extNO + 1, so File_Str carries the
							// "(extNO)" suffix, and lastIndexOf finds it even if the device name
							// holds parentheses.
							File_Str = File_Str.substring(0, File_Str.lastIndexOf("(")) + (PreLog_extNO > 0 ? "(" + PreLog_extNO + ")" : "") + ".txt";
							
							//先移除以前的TXT
							try {
								file_stream.DeleteFile(GlobalVar.imagePhth + "Logs/" + File_Str);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							
							WriteLogFile(PreLog_extNO*10000, (PreLog_extNO+1)*10000, File_Str, DID_Str, W_db, mContext);
						}
						}
						cursor_log_device.close();
						
						ContentValues Device_value = new ContentValues();	
						Device_value.put("Otp2", "0");	
						if(!W_db.isOpen()) W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
						W_db.update("tbDeviceList", Device_value, "DID_Str= ?" , new String[]{DID_Str});
					cursor_log_data.close();
					cursor_table.moveToPosition(i+1);
				}
				cursor_table.close();
				// The database is closed only when API_DBHelper.mOpenCounter is 1, and the counter
				// is then set back to 0 by hand.
				if(API_DBHelper.mOpenCounter == 1)
				{
					W_db.close();
					API_DBHelper.mOpenCounter = 0;
				}
				IsRunning = false;
				
			}
	}).start();
		
	}
	
	/**
	 * Appends one text line per LogSN in [StartNO, EndNO] to FilePath under the Logs folder; group
	 * by LogSN folds duplicate serial numbers into one row. Afterwards the table is trimmed, so
	 * rows must be exported before that trim drops them.
	 */
	private static void WriteLogFile(int StartNO, int EndNO, String FilePath, String DID_Str, SQLiteDatabase W_db, Context mContext)
	{
		String LogTime;
		StringBuilder dataCode;
		
		Cursor Log_cursor = W_db.rawQuery("select * from tbLog_" + DID_Str + " where LogSN >= ? and LogSN <=? group by LogSN", 
				new String[]{Integer.toString(StartNO), Integer.toString(EndNO)});
		Cursor cursor_client = null;
		int col_qty = Log_cursor.getColumnCount();
		new StringBuilder();
		String Final_Str = "";
		Log_cursor.moveToFirst();
		for(int j = 0; j < Log_cursor.getCount(); j++){
			dataCode = new StringBuilder();
			if(j==0 && StartNO != -1){
				dataCode.append(".........\n");
			}
			for(int i=0; i<col_qty;i++){
				// Type codes 0–4 mean null, integer, float, string and blob. Float, blob and null
				// columns are skipped by continue. Otherwise string columns 2 and 8 are copied
				// inside the switch, and columns 1 (epoch ms through MyApp.mSDF) and 3 (event text
				// from NewShowUI.PrintEvent) are formatted after it. Lines then read in column
				// order, such as "time,col2,event,col8".
				switch (Log_cursor.getType(i)) {
					case 1: //Integer
						break;
					case 2: //Float
						continue;
					case 3: //String
						if(i == 2)
							dataCode.append(Log_cursor.getString(i)).append(",");
						else if(i==8){
							dataCode.append(Log_cursor.getString(i));
						}
						break;
					case 4: //Blob
						continue;
					default:
						continue;
				}
				
				if(i==1){
					LogTime = MyApp.mSDF.format(new Date(Log_cursor.getLong(1)));
					dataCode.append(LogTime).append(",");
				}else if(i==3){
					String Event_value = NewShowUI.PrintEvent(Log_cursor.getInt(i), mContext);
					dataCode.append(Event_value).append(",");
				}
			}
			dataCode.append("\n");
			Final_Str = Final_Str + dataCode.toString();
			// Flushes on j = 0 and then every 50 rows (50, 100, …) in append mode; the write after
			// the loop adds whatever is left, possibly an empty string.
			if(j%50 == 0)
			{
				file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", FilePath, Final_Str, true);
				Final_Str = "";
			}
			Log_cursor.moveToNext();
		}
		file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", FilePath, Final_Str, true);
		Log_cursor.close();
		if(cursor_client != null)
			cursor_client.close();
		
		//刪除資料，僅剩下12000筆
		String selectQuery = "Delete from tbLog_" + DID_Str + " where LogSN not in (select LogSN from tbLog_" + DID_Str + " order by LogSN Desc limit 12000) ";
		if(!W_db.isOpen()){ 
			API_DBHelper helper = API_DBHelper.getInstance(mContext);
			W_db = helper.getWritableDatabase();
		}
		W_db.execSQL(selectQuery);
	}
	
	/**
	 * For rows of LogTable still marked Adjust_Flag '1', rows whose EventTime (column 1) is later
	 * than LogTime get LogSN set to the given value and stay marked; the rest are unmarked. Each
	 * update finds the row by its old LogSN (column 7), EventTime and flag. Columns are read by
	 * position from select *, so the code relies on the table's column order.
	 */
	public static void MoveOTA_SN(String LogTable, int LogSN, long LogTime, SQLiteDatabase W_db, Context mContext)
	{
		int nowLogSN;
		long nowLogTime;
		
		Cursor log_cursor;
		String selectQuery = "select * from " + LogTable + " where Adjust_Flag='1'";
		log_cursor = W_db.rawQuery(selectQuery, null);
		if(log_cursor.getCount() > 0){
			log_cursor.moveToFirst();
			for(int i =0; i < log_cursor.getCount(); i++){
				nowLogSN = log_cursor.getInt(7);
				nowLogTime = log_cursor.getLong(1);
				
				ContentValues data_client = new ContentValues();
				
				if(nowLogTime > LogTime)
					data_client.put("LogSN", LogSN);
				else
					data_client.put("Adjust_Flag", "0");
				
				if(!W_db.isOpen()){ 
					API_DBHelper helper = API_DBHelper.getInstance(mContext);
					W_db = helper.getWritableDatabase();
				}
				W_db.update(LogTable, data_client, "LogSN=" + nowLogSN + " and EventTime= " + nowLogTime + " and Adjust_Flag='1'" , null);
				
				log_cursor.moveToNext();
			}
		}
		log_cursor.close();
	}
}
