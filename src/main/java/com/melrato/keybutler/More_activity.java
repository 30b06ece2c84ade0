/*
 * Test screen whose buttons fill or clear the local SQLite tables with generated device, client
 * and log rows, in the quantity typed into edt_Qty. Generated IDs copy their leading bytes from an
 * existing row and put a loop counter in the trailing bytes. The rows are tagged TestFW, TestUser
 * or TestLog, which the delete buttons match on. The database handle is opened in onCreate and
 * onRestart and closed in onStop, so the handlers expect the screen to be visible. The save button
 * passes the same field text to Infos.setBackendToTestbed.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class More_activity extends Activity {
	/**
	 * Static handle shared by all instances; every button handler reads and writes through it.
	 */
	private static SQLiteDatabase W_db;
	private API_DBHelper helper;
	private CheckBox cbLockAdmin ;
	private EditText edt_Qty;
	private ImageButton SaveBtn;
   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		helper = new API_DBHelper(this);
		// Opened here and in onRestart, closed in onStop.
		W_db = helper.getWritableDatabase(); 
		edt_Qty = (EditText) findViewById(R.id.edt_Qty);
		cbLockAdmin = (CheckBox) findViewById(R.id.cbLockAdmin);
		SaveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
		SaveBtn.setOnClickListener(onSaveBtnClick);
	}
	@Override
	public void onStop() {
		super.onStop();
		if(W_db!=null) W_db.close();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		W_db = helper.getWritableDatabase();
	}
	/**
	 * Copies bytes 0-14 of column 5 of the first device row and puts the loop index in byte 15.
	 * Quantity 3 gives DIDs ending 0, 1, 2 with serials 1, 2, 3, or all serials 0 when the admin
	 * box is checked; with no rows the first 15 bytes stay zero.
	 */
	public void OnAddLock(View v){
		byte[] TestDID = new byte[16];
		String selectQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount()>0){
        	byte[] FirstDID = Device_cursor.getBlob(5);
        	for(int j =0;j<15;j++){TestDID[j]=FirstDID[j];}
        		
        }
		// The quantity is parsed on every pass. Empty text skips the loop, but non-numeric text
		// still throws NumberFormatException.
		if(!edt_Qty.getText().toString().equals(""))
		for(int i = 0;i<Integer.valueOf(edt_Qty.getText().toString());i++){
			// The byte cast wraps, so index 256 gives the same DID as index 0.
			TestDID[15]=(byte)i;
			byte[] SN = new byte[]{(byte)(i+1)};
			if(cbLockAdmin.isChecked()) SN[0] =0 ;
			
			API_DBHelper.appendDeviceList("TestLock", "exampleadmin", "TestUser", GlobalVar.simNum,
    				TestDID, SN,null, IdoDep_Interface.SDID_FID_Key,
    				"", "", "", "","", "", "1", 
    				"","","","",
    				"","","","","","TestFW",
    				0,GlobalVar.FID_Get_Str,"","","","","","","",0,"","1",
    				0,"",null,"","","1",W_db,"tbDeviceList");
				
		}
		Device_cursor.close();
		
	}
	/**
	 * Takes bytes 0-14 of the DID from column 1 and of the FID from column 15 of the first client
	 * row. Byte 15 of both is the loop index, and FID_Str is the hex text of the FID.
	 */
	public void OnAddClient(View v){
		byte[] TestDID = new byte[16];
    	byte[] FID = new byte[16];
    	String selectQuery = "SELECT * FROM tbClientList";
    	Cursor Client_cursor = W_db.rawQuery(selectQuery,null);
    	Client_cursor.moveToFirst();
    	if(Client_cursor.getCount()>0){
    	byte[] FirstDID = Client_cursor.getBlob(1);   
    	
    	for(int j =0;j<15;j++){TestDID[j]=FirstDID[j];}
    	for(int j =0;j<15;j++){FID[j]=Client_cursor.getBlob(15)[j];}
    	}
        if(!edt_Qty.getText().toString().equals(""))
        for(int i = 0;i<Integer.valueOf(edt_Qty.getText().toString());i++){
        	TestDID[15]=(byte)i;
			FID[15]=(byte)i;
			String FID_Str = String_Byte.bytArrayToHex(FID);
			
			byte[] SN = new byte[]{(byte)(i+1)};
			
			API_DBHelper.appendClientList(TestDID, "TestLock",
                    SN, "TestUser",
                    "Y","",
                    System.currentTimeMillis(),"","",
                    "","","",
                    FID,FID_Str,
                    "M",null, null,
                    null,0,0,
                    "","","","1",0,"1","1",
                    W_db,"tbClientList");
                   
		
        }
        Client_cursor.close();
	}
	/**
	 * Needs at least one device row and one log row. The DID and FID_Str come from the last device
	 * row, and LogSN continues from column 7 of the last log: last LogSN 40 and quantity 2 give 41
	 * and 42. Every new row reuses that log's time from column 1.
	 */
	public void OnAddLog(View v){
		byte[] TestDID = new byte[16];
        String    selectQuery = "SELECT DID, FID_Str, DID_Str FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
        Device_cursor.moveToLast();
        
        if(Device_cursor.getCount()>0){
        	TestDID=Device_cursor.getBlob(0);
        	
        }
        
        selectQuery = "SELECT * FROM tbLog order by LogSN";
    	Cursor Log_cursor = W_db.rawQuery(selectQuery,null);
    	Log_cursor.moveToLast();
    	if(Device_cursor.getCount()>0 && Log_cursor.getCount()>0 && !edt_Qty.getText().toString().equals("")){
    	for(int i =0;i<Integer.valueOf(edt_Qty.getText().toString());i++){
			int LosSN = Log_cursor.getInt(7)+i+1;
    		API_DBHelper.appendLog(
    				Log_cursor.getLong(1), "TestLog", 1,TestDID,
                    Device_cursor.getString(1), LosSN, "",
                    "", "0", W_db, "tbLog");
    	} 
    	}
    	// Sets Otp2 to "1" on the same last device row, matched by DID_Str, whether or not any
    	// logs were added.
    	ContentValues Device_value = new ContentValues();
		Device_value.put("Otp2", "1");
		if(Device_cursor.getCount()>0) W_db.update("tbDeviceList", Device_value, "DID_Str= ?" , new String[]{Device_cursor.getString(2)});

        Device_cursor.close();
        Log_cursor.close();
                
	}
	public void OnDeleteLock(View v){
		String selectQuery = "delete FROM tbDeviceList where FW_Ver='TestFW'";
		W_db.execSQL(selectQuery);
	}
	public void OnDeleteClient(View v){
		String selectQuery = "delete FROM tbClientList where UserName='TestUser'";
		W_db.execSQL(selectQuery);
	}
	/**
	 * After the TestLog rows are removed, every device row gets Otp2 set to "1", one update per
	 * DID_Str.
	 */
	public void OnDeleteLog(View v){
		String selectQuery = "delete FROM tbLog where UserNM='TestLog'";
		W_db.execSQL(selectQuery);
		
		String  DID_Str ;
		Cursor cursor_device = W_db.rawQuery("SELECT DID_Str FROM tbDeviceList ", null);
		cursor_device.moveToFirst();
    	if(cursor_device.getCount()>0){
    		ContentValues data_client = new ContentValues();
    		for(int i = 0;i<cursor_device.getCount();i++){
    			DID_Str = cursor_device.getString(0);
				data_client.put("Otp2", "1");
	    		W_db.update("tbDeviceList", data_client, "DID_Str= ?" , new String[]{DID_Str});
	    		cursor_device.moveToNext();
    		}
    		
    	}
    	cursor_device.close();
	}
	/**
	 * For each index, inserts one lock named TestLock plus index+1, then 128 clients and 10001
	 * logs for it. DID bytes 0-11 come from column 5 of the first device row and bytes 12-15 from
	 * IntToBytes of the index.
	 */
	public void OnAddAllData(View v){
		/*
		//========================================
		//=============Step1.AddLocker=============
		//========================================
		*/
		byte[] TestDID = new byte[16];
		String selectQuery = "SELECT * FROM tbDeviceList";
        Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount()>0){
        	byte[] FirstDID = Device_cursor.getBlob(5);
        	for(int j =0;j<12;j++){TestDID[j]=FirstDID[j];}
        	
        }
       if(!edt_Qty.getText().toString().equals("")){ 
        for(int i = 0;i<Integer.valueOf(edt_Qty.getText().toString());i++){
        	byte[] Count_byte = String_Byte.IntToBytes(i);
        	for(int j =0;j<4;j++){TestDID[j+12]=Count_byte[j];}
        	byte[] SN = new byte[]{(byte)(i+1)};
			if(cbLockAdmin.isChecked()) SN[0] =0 ;		
			API_DBHelper.appendDeviceList("TestLock"+Integer.toString(i+1), "exampleadmin", "TestUser", GlobalVar.simNum,
    				TestDID, SN,null, IdoDep_Interface.SDID_FID_Key,
    				"", "", "", "","", "", "1", 
    				"","","","",
    				"","","","","","TestFW",
    				0,GlobalVar.FID_Get_Str,"","","","1","","","",0,"","1",
    				0,"",null,"","","1",W_db,"tbDeviceList");
			
       
			
			/*
			//========================================
			//============Step2.AddClient===============
			//========================================
			*/
			W_db.beginTransaction();
			AddClient_byLock(TestDID,"TestLock"+Integer.toString(i),Count_byte,i);
			/*
			//========================================
			//=============Step3.AddLog================
			//========================================
			*/
			AddAllLog(TestDID);
	       		
			W_db.setTransactionSuccessful();
			W_db.endTransaction();
			
        } 
       }
        Device_cursor.close();
	}
	
	 public void OnDeleteAllData(View v){
    	String selectQuery = "delete FROM tbDeviceList where FW_Ver='TestFW'";
    	W_db.execSQL(selectQuery);
    	// LIKE catches the generated names such as TestUser25 as well as plain TestUser.
    	selectQuery = "delete FROM tbClientList where UserName like 'TestUser%'";
        W_db.execSQL(selectQuery);
     }
	 /**
	  * Builds 128 clients for one lock. FID bytes 0-11 come from column 15 of the first client
	  * row, bytes 11-14 are then overwritten with SN_byte, and byte 15 is the client index. Names
	  * join SN_int and the index, so lock 2, client 5 gives TestUser25; the one-byte serial i+1
	  * wraps to -128 for i=127.
	  */
	 private void AddClient_byLock(byte[] DID,String DID_NM,byte[] SN_byte,int SN_int){
	    	byte[] FID = new byte[16];
	    	String selectQuery = "SELECT * FROM tbClientList";
	    	Cursor Client_cursor = W_db.rawQuery(selectQuery,null);
	    	Client_cursor.moveToFirst();
	    	
	    	if(Client_cursor.getCount()>0){for(int j =0;j<12;j++){FID[j]=Client_cursor.getBlob(15)[j];}}
	    	for(int j =0;j<4;j++){FID[j+11]=SN_byte[j];}
	        for(int i = 0;i<128;i++){
				FID[15]=(byte)i;
				String FID_Str = String_Byte.bytArrayToHex(FID);
				byte[] SN = new byte[]{(byte)(i+1)};
				
				API_DBHelper.appendClientList(DID, DID_NM,
	                    SN, "TestUser"+Integer.toString(SN_int)+Integer.toString(i),
	                    "Y","",
	                    System.currentTimeMillis(),"","",
	                    "","","",
	                    FID,FID_Str,
	                    "M",null, null,
	                    null,0,0,
	                    "","","","1",0,"1","1",
	                    W_db,"tbClientList");
	                   
				
	        }
	        Client_cursor.close();
	 }
	 /**
	  * Creates a table named after the hex DID if it is absent, then inserts into tbLog.
	  * getString(1) needs a device row, which OnAddAllData inserts just before calling this.
	  */
	 public void AddAllLog(byte[] DID){
			 String  DID_Str = String_Byte.bytArrayToHex(DID);
		
			String selectQuery = "SELECT DID, FID_Str, DID_Str FROM tbDeviceList";
			Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
			Device_cursor.moveToFirst();
	    	StringBuilder sql = new StringBuilder();
			sql.append("Create table IF not EXISTS tbLog_"+DID_Str+"(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"EventTime long , UserNM varchar(16) , Event Integer, DID BLOB, DID_Str varchar(32)," +
					" FID_Str varchar(32), LogSN Integer, NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));");
			W_db.execSQL(sql.toString());
			sql.append("CREATE UNIQUE INDEX IndexKey ON tbLog_"+DID_Str+"(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");		
			W_db.execSQL(sql.toString());
			long nowTime = System.currentTimeMillis();
			LogShow.Log_Show("DID_Str ", DID_Str);
			file_stream.writeText_continue("Info", "log.txt", "DID_Str:"+DID_Str+"\n", true);
			int i;
	        // Adds 10001 rows with LogSN 0 to 10000, all sharing one timestamp and the FID_Str of
	        // the first device row.
	        for( i = 0;i<10001;i++){
	        	int LosSN = i;
	        	API_DBHelper.appendLog(
	    				nowTime, "TestLog", 1,DID,
	                    Device_cursor.getString(1),LosSN, "",
	                    "", "0", W_db, "tbLog");
			}
		Device_cursor.close();
	}
	View.OnClickListener onSaveBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 // Trimmed non-empty text is sent to setBackendToTestbed, and a false result clears
			 // the field; empty text is ignored.
			 Infos mInfos = Infos.singleton(More_activity.this);
			 if( !edt_Qty.getText().toString().trim().equals("")){
			 	if(!mInfos.setBackendToTestbed(edt_Qty.getText().toString().trim()))edt_Qty.setText("");
			 }
			
		}
	};
	
}
