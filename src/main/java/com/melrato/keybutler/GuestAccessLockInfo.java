/*
 * Shows one lock's details for the client entry whose FID is read from tbSecurity, and lets the
 * user change the lock's nickname. onCreate reads the extras and calls ReRun, which rebuilds the
 * layout. ReRun fills it from tbDeviceList, tbClientList and tbAccessRight via FillData, then
 * clears the lock's unread marks via Setting. The screen is rebuilt on resume after onStop, or
 * after a save sets MyApp.State_ReStart, and it recreates itself on a "com.android.list_filter"
 * broadcast. Saving writes the trimmed nickname and a lowercase name to tbDeviceList and shows a
 * dialog when the name is a duplicate.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class GuestAccessLockInfo extends Activity 
{
	private API_DBHelper helper;
	private static SQLiteDatabase W_db;
	private boolean Refresh = false; 
	private EditText edt_LockNM;  
	private ImageButton saveBtn; 
	private View saveSep;
	private CustomDialog dlg; 
	private String get_DID_Str = ""; 
	private String get_FID_Str = "";  
	private String TitleLockNM = "";
	private BroadcastReceiver list_receive;
	private int mode;
	
	View.OnClickListener onBackClick = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {         	
        	finish(); 
        }
    };	  
    
    View.OnClickListener onHomeClick = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			Intent result = new Intent();			
			result.putExtra("return_home", true);
			setResult(Activity.RESULT_OK, result);
			finish();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// This replaces the process-wide default handler for every thread, not just this screen.
		// It logs only when debug writing is on, then finishes and ends the process with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{				
			@Override 
			public void uncaughtException(Thread thread, Throwable ex) 
			{					
	            String msg = ex.toString();  
					
	            if(GlobalVar.WriteDebug!=null)
	            if(GlobalVar.WriteDebug.equals("true"))
	            {
			        file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- GuestAccessLockInfo," + MyApp.mSDF.format(new Date(System.currentTimeMillis()))  + "\n" + msg,true);
	            }
		            
	            finish();
	        	System.exit(1);
			}
		}); 
		
		Intent i = getIntent();
		if(i!=null)
		{
			get_DID_Str = i.getStringExtra("DID");
			get_FID_Str = i.getStringExtra("FID_Str"); 			
		}
		
		ReRun();
	}		
	
	/**
	 * Unregisters the receiver registered in onResume; any exception, such as unregistering a
	 * receiver that is not registered, is swallowed.
	 */
	public void onPause() 
	{
        super.onPause(); 
        
        try
        {
	        if(list_receive!=null)
	        {
	        	unregisterReceiver(list_receive); 
	        }	        
        }
        catch(Exception e)
        {
        	
        }
    }
	
	public void onResume() 
	{
        super.onResume(); 
                
        helper = API_DBHelper.getInstance(this);
        W_db = helper.getWritableDatabase();  
        
        // Refresh is set in onStop, so returning from another screen rebuilds the whole view.
        if(Refresh==true)
        {
        	ReRun();
        }
        
        Refresh = false;
    	
    	// The save handler sets this to "true"; resetting it to "" means that request triggers
    	// only one rebuild.
    	if(MyApp.State_ReStart!=null)
        {
	    	if(MyApp.State_ReStart.equals("true"))	    	
	    	{
	    		ReRun();	    		
	    	}
	    	
	    	MyApp.State_ReStart = ""; 
        }
        
    	// Closes the screen when the lock's row no longer exists in tbDeviceList.
    	if (W_db != null&&get_DID_Str!=null)
		{	
			Cursor Device_cursor = W_db.rawQuery("select * from tbDeviceList where DID_Str=?", new String[] { get_DID_Str});		
			
			if (Device_cursor.getCount() == 0)
			{
				finish(); 
			}
			
			Device_cursor.close(); 
		}
    	
	  	// A new receiver is registered on every resume, paired with the unregister in onPause; its
	  	// broadcast recreates the activity.
	  	IntentFilter filter = new IntentFilter(); 
        filter.addAction("com.android.list_filter");		
        list_receive = new List_Recive();
		registerReceiver(list_receive, filter);
		
        new API_AllActivity(this);
    }
	
	
	/**
	 * Marks this screen in MyApp.NowPage and sets Refresh so the next onResume rebuilds it.
	 */
	public void onStop() 
    {
        super.onStop();    
        
    	if (W_db != null)
    	{ 
    	    W_db.close(); 
    	} 
    	
        Refresh = true;   
        MyApp.NowPage = "GuestAccessLockInfo"; 
    }
	
	@Override
    public void onDestroy() 
    {
        super.onDestroy();    
        MyApp.NowPage = ""; 
    }	
	
	/**
	 * Needs ReRun to have bound edt_LockNM, saveBtn and saveSep first. The views are filled only
	 * when both the device row and the client row exist; the cursor column indexes follow each
	 * table's layout.
	 */
	private void FillData()
	{	
		helper = API_DBHelper.getInstance(this);  
		W_db = helper.getWritableDatabase();  
		
		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
    	Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
    	Device_cursor.moveToFirst();
    	
    	selectQuery = "select FID from tbSecurity";
    	Cursor Client_cursor = W_db.rawQuery(selectQuery, null); 
    	Client_cursor.moveToFirst();
    	
    	// Reads the first tbSecurity row without a count check, so that table must have at least
    	// one row; the blob is stored as hex in the shared GlobalVar.FID_Get_Str.
    	GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(Client_cursor.getBlob(0));
    	
    	selectQuery = "SELECT * FROM tbClientList where FID_Str=? and DID_Str=?";
    	Client_cursor = W_db.rawQuery(selectQuery, new String[]{GlobalVar.FID_Get_Str,get_DID_Str});
    	Client_cursor.moveToFirst();
    	
    	if(Client_cursor.getCount()>0&&Device_cursor.getCount()>0)
    	{    		
    		MyTextView tv_LocklNM = (MyTextView) findViewById(R.id.tv_LocklNM);
    		TitleLockNM = Device_cursor.getString(1);
    		tv_LocklNM.setText(Device_cursor.getString(1)); 
    		// Setting the text fires the watcher, which shows the save button; the end of this
    		// method hides it again.
    		edt_LockNM.setText(Device_cursor.getString(31)); 
    		
    		MyTextView tv_Admin = (MyTextView) findViewById(R.id.tv_Admin);
    		tv_Admin.setText(Device_cursor.getString(3));
    		
    		MyTextView tv_Pair_Time = (MyTextView) findViewById(R.id.tv_Pair_Time); 
    		// Column 7 of the client row is taken as epoch milliseconds and formatted with the
    		// app's shared date format.
    		tv_Pair_Time.setText(MyApp.mSDF.format(Client_cursor.getLong(7)));
    		
    		TextView subtitle = (TextView) findViewById(R.id.subtitleText); 
    		subtitle.setText(Device_cursor.getString(1));   		
    		
    		String AccessInfo = "";
    		
    		selectQuery = "SELECT AccessStatus FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
    		Cursor access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str,GlobalVar.FID_Get_Str});
    		String access_expire = "";
    		
    		if(access_cursor.getCount()>0)
    		{
             	access_cursor.moveToFirst();
             	// Only an AccessStatus of exactly "1" appends the expired text; a null value is
             	// treated as not expired.
             	if(access_cursor.getString(0)!=null&&access_cursor.getString(0).equals("1"))
             	{
             		access_expire = getString(R.string.Tran_AccessExpired); 
             	}            	
    		}
    		else
    		{
    			// With no access-right row, a default one is inserted using the client serial from
    			// column 3 and status "1". On this pass access_expire stays empty, so the expired
    			// text is not added.
    			byte[] client_sn = Client_cursor.getBlob(3);
    			byte[] AccessValue = new byte[16];  
    			byte[] DefaultArray= new byte[0];
    			
    			AccessValue[1] = 1;
    			AccessValue[12] = -1;
    			AccessValue[13] = -1;
    			
    			API_DBHelper.appendAccessRight(get_DID_Str,GlobalVar.FID_Get_Str,client_sn,0,DefaultArray,"1", 
    					DefaultArray,0,0,0,0,0,"","","",AccessValue,W_db,"tbAccessRight"); 
    		}
    		
    		access_cursor.close();
    		
    		MyTextView Access_desc = (MyTextView) findViewById(R.id.Access_desc); 
    		
    		AccessRight AccessRightInfo= new AccessRight(this);    		
    		AccessInfo = AccessRightInfo.AccessRightInfo(get_DID_Str,GlobalVar.FID_Get_Str,W_db);
    		Access_desc.setText(AccessInfo+access_expire);
    		
    		// Line count grows with text length: over 60 chars gives 4 lines, 41–60 gives 3, 21–40
    		// gives 2, and 20 or fewer keeps the layout default; e.g. 45 chars gives 3.
    		int getLen = Access_desc.length(); 
    		
    		if(getLen>60)
    		{
    			Access_desc.setLines(4);  
    		}
    		else if(getLen>40)
    		{
    			Access_desc.setLines(3);            			
    		}
    		else if(getLen>20)
    		{
    			Access_desc.setLines(2);            			
    		}    		
    	}    	
    	
    	saveBtn.setVisibility(View.INVISIBLE);
    	saveSep.setVisibility(View.INVISIBLE);
    	
		Device_cursor.close();
		Client_cursor.close();
	}
	
	/**
	 * Calling setContentView again discards the old views, so every view field is re-fetched
	 * before FillData and Setting use them.
	 */
	private void ReRun()
	{		
		helper = new API_DBHelper(this);
		W_db = helper.getWritableDatabase();
		
		setContentView(R.layout.guess_access_lock_info); 
		
		findViewById(R.id.leftMenuBtn ).setVisibility(View.INVISIBLE);
    	findViewById(R.id.leftMenuSep ).setVisibility(View.INVISIBLE);
    	
    	saveBtn = (ImageButton)findViewById(R.id.rightMenuBtn);
		saveSep = (View)findViewById(R.id.rightMenuSep);	
			
		saveBtn.setImageResource(R.drawable.icon_save); 
		saveBtn.setOnClickListener(onSaveClick);
		saveBtn.setVisibility(View.INVISIBLE);		
		
		edt_LockNM = (EditText)findViewById(R.id.edt_LockNM);			
		edt_LockNM.addTextChangedListener(watcher); 
		
		Intent i = getIntent();
		if(i!=null)
		{
			// A missing "input_mode" extra means 0. Mode 1 is the edit view with a back button;
			// any other mode uses the home button, which returns "return_home".
			mode = i.getIntExtra("input_mode",0);
		}
		
		if(mode==1)
		{
			((TextView) findViewById(R.id.titleText)).setText(R.string.edit_lock);	
			findViewById(R.id.successInfo).setVisibility(View.GONE); 
			findViewById(R.id.LockName).setVisibility(View.GONE);
			
			ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn); 
	        backBtn.setImageResource(R.drawable.icon_back);
			backBtn.setOnClickListener(onBackClick);
		}
		else
		{
			((TextView) findViewById(R.id.titleText)).setText(R.string.title_ipa);
			findViewById(R.id.leftMenuBtn ).setOnClickListener(onHomeClick);
		}
		
		findViewById(R.id.rightMenuBtn ).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep ).setVisibility(View.INVISIBLE);
    	
		FillData();
		Setting();
	}	
	
	TextWatcher watcher = new TextWatcher() 
	{     		
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
		{
			
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}
		
		public void afterTextChanged(Editable s) 
		{				
			saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);	   	
			saveBtn.setVisibility(View.VISIBLE);
			
			// Deleting from the Editable fires afterTextChanged again, so this trims one char at a
			// time until the default-charset bytes fit in 16. E.g. 17 ASCII chars drop to 16, and
			// six 3-byte chars (18 bytes) drop to five.
			if(s.toString().getBytes().length>16)
	        {
				s.delete(s.length()-1,s.length()); 
	        } 			
		}
	}; 
	
	View.OnClickListener onSaveClick = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {            	
        	helper = API_DBHelper.getInstance(GuestAccessLockInfo.this);
    		W_db = helper.getWritableDatabase();
    		
    		// Writing the trimmed text back fires the watcher again; the button is hidden at the
    		// end of this handler.
    		edt_LockNM.setText(edt_LockNM.getText().toString().trim());   
    		
    		ContentValues data_device = new ContentValues(); 				    		
    		data_device.put("Lock_NickNM",edt_LockNM.getText().toString().trim());       		
    		
    		// An empty nickname falls back to the lowercased device name from FillData for
    		// Lock_TwoNM.
    		if(!edt_LockNM.getText().toString().trim().equals(""))
    		{   	
    			data_device.put("Lock_TwoNM",edt_LockNM.getText().toString().trim().toLowerCase());
    		}
    		else
    		{
    			data_device.put("Lock_TwoNM",TitleLockNM.trim().toLowerCase());
    		}     	
			
			// The row is already updated when the duplicate check runs; a duplicate only leads to
			// the warning dialog.
			W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[]{get_DID_Str}); 
					
    		boolean DuplicateNM = DuplicateName.NoGroupCheckName("DeviceNM","Lock_NickNM","tbDeviceList",edt_LockNM.getText().toString().trim(),1,W_db);
    		
    		if(DuplicateNM==true)
        	{        		
        		ShowDuplicate(); 
        	}    		
    		
    		// Makes the next onResume rebuild the screen from the saved values.
    		MyApp.State_ReStart = "true"; 
 		   	saveBtn.setVisibility(View.INVISIBLE); 
 		   	saveSep.setVisibility(View.INVISIBLE); 
        }
    };	
    
    /**
     * Any broadcast matching the filter registered in onResume recreates the whole activity.
     */
    private class List_Recive extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			recreate();		
		}
	}
    
    /**
     * Marks every tbClientList row of this lock as read, not only the current FID's row; it uses
     * the W_db opened by ReRun and FillData.
     */
    private void Setting()
	{
		ContentValues data_client = new ContentValues();		
		data_client.put("Unread", "0"); 		
		W_db.update("tbClientList",data_client,"DID_Str= ?", new String[]{get_DID_Str});
	}
    
    /**
     * Dismissing the previous dialog first means at most one duplicate warning is showing.
     */
    private void ShowDuplicate()
    {
    	if(dlg!=null)
    	{
    		dlg.dismiss(); 
    	}
    	
    	dlg = new CustomDialog(GuestAccessLockInfo.this);	              
	  	dlg.show();
	  	dlg.setProgressBar(false);
	    dlg.setTitleText(R.string.Tran_DuplicateNM_title);
	    dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);  
	    dlg.setMessageICon(R.drawable.message_warning);    
    }
}
