/*
 * Shows one credential (client) registered on one lock, picked by the DID and FID strings in the
 * launching intent, and lets the user edit its nickname, its lock-event flag and its access right.
 * onCreate and ReRun read tbDeviceList, tbClientList, tbAccessRight and the per-lock tbLog_<DID>
 * table through the shared database helper, and fill the views; Setting then fills the
 * access-right text, join time and event checkbox. Saving writes the nickname, the lowercase
 * search name and the event flag back to the database. A returned access-right edit is stored and
 * marked for sync; for a claimed OTA client it starts a background public-key lookup, whose
 * handler message queues an update-credential request. That request depends on FID_byte being
 * loaded in onResume and on GetAccessRight being set in onActivityResult beforehand.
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
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredential;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.API_OTA_Prepare;

public class EditUserLockInfo extends Activity 
{
	/**
	 * Extra key under which the access-right editor returns a serializable AccessData in its
	 * result intent; onActivityResult reads it for request code 0.
	 */
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN"; 
	
	private API_DBHelper helper;	
	/**
	 * Reset to null on every onResume and written only by the background thread in GetPublicKey
	 * when the server lookup succeeds.
	 */
	private static byte[] publicKey;	
	private BroadcastReceiver list_receive;
	/**
	 * Static, and replaced with a fresh MyHandler each time GoLockList runs; the lookup thread
	 * posts its completion message here.
	 */
	private static Handler mMsg;
	/**
	 * Last AccessData returned by the access-right editor; it is passed to
	 * AccessRight.SaveAccessRight.
	 */
	private static AccessData GetAccess;
	/**
	 * Encoded access right returned by SaveAccessRight; MyHandler feeds it into the OTA request,
	 * so it stays null until an edit has been saved.
	 */
	private byte[] GetAccessRight = null;	
	/**
	 * Set in onStop so that the next onResume reloads the screen with ReRun, because data may have
	 * changed while the screen was hidden.
	 */
	private boolean Refresh = false;
	private CustomDialog dlg;		
	private String Aceess_info;
	private BadgeView badge_sync;
	/**
	 * Blob from column 15 of the client row, loaded in onResume; MyHandler hex-encodes it again to
	 * find the row it updates.
	 */
	private byte[] FID_byte;
	/**
	 * Holds "1" or "0" to match the checkbox; on save it is written to both SetEvent and
	 * NotifyFlag.
	 */
	private String Event_value = "", UserName = "";	
	private String get_DID_Str = "",get_FID_Str = "";	
	/**
	 * Stays false unless onCreate runs in mode 1 for a client of type "O" and the lock row allows
	 * events; while false, Setting greys out and disables the event row.
	 */
	boolean EnableLockEvent;
	private RelativeLayout rl_client_event;
	private TextView nameTV;
	private ImageView ctv, sync_icon;
	private View saveSep;
	private ImageButton saveBtn;
	private MyEditText edt_NickNM;
	/**
	 * From the input_mode extra: 1 keeps the nickname editor visible, and any other value hides it
	 * and shows a non-empty nickname in place of the name.
	 */
	private int mode;
	/**
	 * Email of the OTA client, used as the key for the public-key lookup.
	 */
	private String Email;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// 注意由主执行绪(Main Thread)抛出的例外，需要在此捕捉
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();	
				if(GlobalVar.WriteDebug!=null&&GlobalVar.WriteDebug.equals("true"))
				file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- "
					+ EditUserLockInfo.class.getSimpleName() + "," +  MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n"+ msg,true);
				finish();
			    System.exit(1);
			}
		});
		
		setContentView(R.layout.edit_user_lock_info);
		// A badge attached to the sync label; ReRun shows it with "S" while an access-right sync
		// is pending.
		badge_sync = new BadgeView(this, (TextView) findViewById(R.id.tv_sync));	
		// The helper is a singleton; the database taken from it is closed at the end of onCreate.
		helper = API_DBHelper.getInstance(this);
		final SQLiteDatabase W_db = helper.getWritableDatabase();		
		
		Intent i = getIntent();
		if(i!=null)
		{	mode = i.getIntExtra("input_mode", 0);
	        get_DID_Str = i.getStringExtra("DID");
			get_FID_Str = i.getStringExtra("FID_Str");
		}
		
		//抓取锁的资料
		Cursor Device_cursor = GetLockData(W_db);
				
		TextView tv_ClientNM = (TextView) findViewById(R.id.tv_ClientNM);
		edt_NickNM = (MyEditText) findViewById(R.id.nickName);
		sync_icon = (ImageView)findViewById(R.id.img_icon_sync);
		nameTV = (TextView) findViewById(R.id.nameTV);
		ctv = (ImageView)findViewById(R.id.cbImg);
		rl_client_event= (RelativeLayout)findViewById(R.id.rl_client_event);			
		TextView tv_ClientType = (TextView) findViewById(R.id.tv_ClientType);
		
		// Mode 1 keeps the nickname editor. For type "O" it also shows the lock-event row and
		// works out whether the lock supports events.
		if(mode==1)
		{
			// 建立一个cursor
			String selectQuery = "select * from tbClientList where FID_Str=? and DID_Str= ?";	
			// Columns are read by index: 4 is the user name, 8 the nickname, 17 the one-letter
			// type code. Any change to the tbClientList column order breaks these reads.
			Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str, get_DID_Str });
			Client_cursor.moveToFirst();
			
			if (Client_cursor.getCount() > 0) 
			{
				// 显示Client名称		
				UserName = Client_cursor.getString(4);
				tv_ClientNM.setText(Client_cursor.getString(4));	
				edt_NickNM.setText(Client_cursor.getString(8));
				// 显示Client种类
				if (Client_cursor.getString(17).equals("C"))
					tv_ClientType.setText(R.string.UI_Type_Card);
				else if (Client_cursor.getString(17).equals("O"))
				{
					tv_ClientType.setText(R.string.UI_Type_OTA);
					rl_client_event.setVisibility(View.VISIBLE);	
					
					//判斷該鎖是否有開關事件功能
					EnableLockEvent=false;
					// Only the lock's own row (SN_Str '00') is checked. A null SetEvent, a value
					// of "1" or no row at all enables events; any other value, such as "0",
					// disables them.
					selectQuery = "SELECT SetEvent from tbDeviceList where DID_Str= ? and SN_Str='00'";	 
					 Cursor cursor_device = W_db.rawQuery(selectQuery, new String[] {get_DID_Str });
					 if(cursor_device.getCount()>0)
					 {
						cursor_device.moveToFirst();
						if(cursor_device.getString(0)==null||cursor_device.getString(0).equals("1"))
							EnableLockEvent = true;
					 }
					 else
						 EnableLockEvent = true;
					 	 
					 cursor_device.close();
				}
				else if (Client_cursor.getString(17).equals("P"))
					tv_ClientType.setText(R.string.UI_Type_Password);
				else if (Client_cursor.getString(17).equals("F"))
					tv_ClientType.setText(R.string.UI_Type_FingerPrint);
				else if (Client_cursor.getString(17).equals("M"))
					tv_ClientType.setText(R.string.UI_Type_Phone);		
				else if (Client_cursor.getString(17).equals("Q"))
					tv_ClientType.setText(R.string.UI_Type_Unknown);	
			}
		
			((TextView) findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
			Client_cursor.close();
		}
		else
		{
			// Outside mode 1 the nickname editor is hidden. A non-empty nickname replaces the
			// displayed name, and its label changes to the nickname string.
			findViewById(R.id.LL_nickNM).setVisibility(View.GONE);	
			
			// 建立一个cursor
			String selectQuery = "select * from tbClientList where FID_Str=? and DID_Str= ?";	
			Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str, get_DID_Str });
			Client_cursor.moveToFirst();
			
			if (Client_cursor.getCount() > 0) 
			{
				// 显示Client名称		
				UserName = Client_cursor.getString(4);
				tv_ClientNM.setText(Client_cursor.getString(4));	
				edt_NickNM.setText(Client_cursor.getString(8));
				if (!Client_cursor.getString(8).equals("")) 
				{
					tv_ClientNM.setText(Client_cursor.getString(8));
					String nickNM = getString(R.string.nickname);
					nameTV.setText(nickNM);
				}
				
				// 显示Client种类
				if (Client_cursor.getString(17).equals("C"))
					tv_ClientType.setText(R.string.UI_Type_Card);
				else if (Client_cursor.getString(17).equals("O"))
					tv_ClientType.setText(R.string.UI_Type_OTA);
				else if (Client_cursor.getString(17).equals("P"))
					tv_ClientType.setText(R.string.UI_Type_Password);
				else if (Client_cursor.getString(17).equals("F"))
					tv_ClientType.setText(R.string.UI_Type_FingerPrint);
				else if (Client_cursor.getString(17).equals("M"))
					tv_ClientType.setText(R.string.UI_Type_Phone);
			}
			
			((TextView) findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
			Client_cursor.close();
		}
			// The device cursor is closed only after column 1 has been shown as the title in
			// either branch.
			Device_cursor.close();
			saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
			saveSep = (View) findViewById(R.id.rightMenuSep);
			saveBtn.setImageResource(R.drawable.icon_save);
			saveBtn.setOnClickListener(onSaveClick);			
			// The save button starts hidden; the nickname watcher and OnEventClick reveal it once
			// something changes.
			saveBtn.setVisibility(View.INVISIBLE);
			saveSep.setVisibility(View.INVISIBLE);		
			// The left menu button is hidden here, yet it still gets the back icon and listener
			// below.
			findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
			findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
			
			ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
			backBtn.setImageResource(R.drawable.icon_back);
			backBtn.setOnClickListener(onBackClick);
			
			
			if (edt_NickNM != null) {
				edt_NickNM.addTextChangedListener(watcher);
			}
			
			//顯示資料
			ReRun(W_db);
			// ReRun already ends with its own call to Setting, so on creation Setting runs twice
			// against the same open database.
			Setting(W_db);
			
	        W_db.close();
	 }
	
	 @Override
	 public void onBackPressed(){

	  finish();
	 }
	 
	 @Override
	 public void onPause(){
		 super.onPause();
	
		try{
			if(list_receive!=null)
				unregisterReceiver(list_receive);		 
		} catch (Exception e) {		
	    }		 
	 }
	 
	 @Override
	 	public void onResume(){
	  	super.onResume(); 	 
		  publicKey = null;
		  
		  helper = API_DBHelper.getInstance(this);
		  final SQLiteDatabase W_db = helper.getWritableDatabase();	
		  
		if (W_db != null) {
			String selectQuery = "Select * from tbClientList where DID_Str= ? and FID_Str= ?";
			Cursor Client_cursor = W_db	.rawQuery(selectQuery, new String[] { get_DID_Str, get_FID_Str });
			// If the client row has been deleted elsewhere, the screen closes itself; otherwise
			// FID_byte is refreshed from column 15.
			if (Client_cursor.getCount() == 0)
				finish();
			else 
			{
				Client_cursor.moveToFirst();
				FID_byte = Client_cursor.getBlob(15);
			}

			Client_cursor.close();
		}
	
		// A reload is needed after onStop because another screen may have changed these rows.
		if (Refresh) {
			ReRun(W_db);
			Refresh = false;
		}
	
		// MyApp.State_ReStart "true" forces one reload, and the flag is then cleared to "" so it
		// fires only once.
		if (MyApp.State_ReStart != null) 
		{
			if (MyApp.State_ReStart.equals("true"))
				ReRun(W_db);
			
			MyApp.State_ReStart = "";
		}
	
	    //Create List_receve
	    IntentFilter filter=new IntentFilter("com.android.list_filter");
	    list_receive = new List_Recive();
	    registerReceiver(list_receive,filter);
	    
	    new API_AllActivity(this);

	    W_db.close();
	  }
	  
	  @Override
	  public void onStop(){
	   super.onStop();
	   //判断现在在哪一个Activity；
	   MyApp.NowPage="EditUserLockInfo";
	   Refresh=true;	   
	  }
	  
	  @Override
	  public void onDestroy(){
	   super.onDestroy();
	   //判断现在在哪一个Activity；
	   MyApp.NowPage=""; 
	  }
	 
	 private void  GoLockList(String Email)
	 {mMsg = new MyHandler(EditUserLockInfo.this);
		GetPublicKey(Email,mMsg);	 	
		 if (dlg != null)
			 dlg.dismiss();		 
		 dlg= new CustomDialog(EditUserLockInfo.this);
	 	 dlg.show();
	 	 dlg.setProgressBar(true);
	 	 dlg.setTitleText(R.string.connecting);
	 	 dlg.setMessageText(R.string.please_wait);
	 }
		
	
	/**
	 * Runs the account lookup on a new thread. Message 1 is posted as soon as getPublicInfo
	 * returns, whatever the result; if the call throws, the exception is only printed and no
	 * message is sent.
	 */
	private static void GetPublicKey(final String Email, final Handler mMsg) 
	{
		  new Thread(new Runnable() 
		  {
			      @Override
			      public void run() 
			      {
			    	  try 
			    	  {
			    		  ResultWithData<AccountPublicInfo> rd = AccountApi.getPublicInfo(Email);		 
			    		  Message m = new Message();	
			    	      m.what = 1;
					      mMsg.sendMessage(m);	
					      
					      // Only SUCCESS stores the key; the listed failure results, like any
					      // other result, leave publicKey unchanged.
					      if (rd.result == Result.SUCCESS) 
					    	  publicKey = rd.data.publicKey;
			    	      else if ((rd.result == Result.REQUEST_DATA_INVALID)|| (rd.result == Result.CONNECTION_FAILED)
			    	    		  || (rd.result == Result.SERVER_CRASHED)) 
					        {
							}
			    	  } 
			    	  catch (Exception e) 
				      {
			    		  e.printStackTrace();
				      }
			     }
			}).start();
	  }	
	 	 
     /**
      * Opens LogList in mode 1 for the same lock and client.
      */
     public void onLogClick(View v) {
    	   Intent i = new Intent(this, LogList.class);
    	   i.putExtra("input_mode", 1);
 		   i.putExtra("DID",get_DID_Str);
		   i.putExtra("FID_Str",get_FID_Str);
		   startActivity(i);
	  }
	 
    //抓数据库资料
	private Cursor GetLockData(SQLiteDatabase W_db) 
	{
	 	// 建立一个tbDeviceList的cursor
		 String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";	
	
		 // Returns the cursor already moved to its first row; callers read column 1 as the title
		 // and must close it.
		 Cursor cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str});
		 cursor.moveToFirst();
		 return cursor;
	}
	 
	//显示资料
	 private void Setting(SQLiteDatabase W_db) {
		 // Fills the access-right text, join time and event checkbox, and clears the client's
		 // unread mark.
		 TextView tv_AccessRight = (TextView) findViewById(R.id.tv_AccessRight);
		 RelativeLayout RL_AccessRight = (RelativeLayout) findViewById(R.id.rl_AccessRight);
		   	
		//检查是否为OTA锁
		  String selectQuery = "select MimeType from tbDeviceList where DID_Str= ? and LENGTH(MimeType) > 19";	 
		  // Selects the lock only when its MimeType is longer than 19 characters; with no row, the
		  // access-right row is dimmed and cannot be clicked below.
		  Cursor cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str });
		  
		 //检查access
		String access_expire="";
		 // An AccessStatus of "1" appends the "expired" text to the access-right description.
		 selectQuery = "SELECT AccessStatus FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
		 Cursor access_cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str, get_FID_Str});
		
		if(access_cursor.getCount()>0){	
			access_cursor.moveToFirst();
			if(access_cursor.getString(0)!=null&&access_cursor.getString(0).equals("1"))
				access_expire = getString(R.string.Tran_AccessExpired);
		}
		 access_cursor.close();
		
		 new AccessRight(this);	
		 Aceess_info=AccessRight.AccessRightInfo(get_DID_Str, get_FID_Str,W_db)+access_expire;
		 // The height then follows the text's byte length in the default UTF-8 charset: over 80
		 // bytes gives 4 lines, over 50 gives 3, over 30 gives 2. For example, 40 bytes gives 2
		 // lines and 30 bytes keeps the default.
		 tv_AccessRight.setText(Aceess_info);
		 
		 //更动行数
		  if(Aceess_info!=null)
		  {	if(Aceess_info.getBytes().length>80)
				  tv_AccessRight.setLines(4);
			  else if(Aceess_info.getBytes().length>50)
				  tv_AccessRight.setLines(3);
			  else if(Aceess_info.getBytes().length>30)
				  tv_AccessRight.setLines(2);
		  }
		 if(cursor.getCount()==0)
		 {tv_AccessRight.setAlpha(100);
  		  tv_AccessRight.setTextColor(tv_AccessRight.getTextColors().withAlpha(100));	
  		  RL_AccessRight.setClickable(false);
		  findViewById(R.id.img_client_enter).setVisibility(View.GONE);
		 }
		 else
			 findViewById(R.id.img_client_enter).setVisibility(View.VISIBLE);
		 cursor.close();	
		 
		 //认领时间
		 TextView tv_JoinTime = (TextView) findViewById(R.id.tv_JoinTime);	
		 // The table name is built from the DID string. The first log row for this FID gives the
		 // join time; EventTime is read as epoch milliseconds and formatted with MyApp.mSDF.
		 selectQuery = "select EventTime from tbLog_" + get_DID_Str	+ " where FID_Str= ?";	
		 cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str});
		 cursor.moveToFirst();
         if(cursor.getCount()>0)
         {String event_data = MyApp.mSDF.format(cursor.getLong(0));
        	 tv_JoinTime.setText(event_data);
         }
         cursor.close();	
		 
		// 清除未读标记
		  ContentValues data_client = new ContentValues();	
		  // Opening this screen marks the client as read.
		  data_client.put("unRead", "0");		
		  W_db.update("tbClientList",  data_client, "FID_Str=? and DID_Str= ?", new String[] { get_FID_Str, get_DID_Str });	
		  
		//显示锁具事件
		  selectQuery = "select SetEvent from tbClientList where DID_Str= ? and FID_Str= ?";	 
		  // A SetEvent of "0" shows the box unchecked; null or any other value shows it checked.
		  Cursor feature_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str,get_FID_Str });
		  
		  if(feature_cursor.getCount()>0)
		  {feature_cursor.moveToFirst();
		  if(feature_cursor.getString(0)!=null&&feature_cursor.getString(0).equals("0"))
			{	ctv.setImageResource(R.drawable.check_button_n);
			 	Event_value = "0";
			}
			else
			{	ctv.setImageResource(R.drawable.check_button_c);
				Event_value = "1";
				
				// A checked box on a lock without event support is drawn greyed.
				if(!EnableLockEvent)
					ctv.setImageResource(R.drawable.cb_enable_gray);					
			}		  
		  }
		  
		  // Without event support the row ignores clicks, and its text and checkbox are dimmed.
		  if(!EnableLockEvent)
		  {	
			rl_client_event.setClickable(false);
			TextView tv_client_event = (TextView)findViewById(R.id.tv_client_event);
    		tv_client_event.setTextColor(tv_client_event.getTextColors().withAlpha(100));
			
			if(Event_value.equals("0"))			
				ctv.setImageResource(R.drawable.check_button_n);
			else
				ctv.setImageResource(R.drawable.cb_enable_gray);	

		    ctv.setAlpha(100);
		  }   
		  
	}
	 
     /**
      * Makes sure an access-right row exists, then opens the editor with request code 0; the
      * result comes back in onActivityResult.
      */
     public void onAccessRight(View v) 
     {    	   
			helper = API_DBHelper.getInstance(this);
			SQLiteDatabase W_db = helper.getWritableDatabase();
					    	
			//读取AccessRight
			 String selectQuery = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?";
			 Cursor access_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str,get_FID_Str});
			 // moveToLast picks the most recently inserted row when several match.
			 access_cursor.moveToLast();
			
			 //读取SN
			 selectQuery = "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?";
			 Cursor client_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str,get_FID_Str});
			 client_cursor.moveToFirst();
			
			 // SN is the first byte of the blob in client column 3, and stays 0 when there is no
			 // client row.
			 byte[] SN = new byte[1];
			 if(client_cursor.getCount()>0)
			     SN[0] = client_cursor.getBlob(3)[0];  
			 
			//若尚未有AccessRightList则产生一个空的
			  if(access_cursor.getCount()==0) {
				  // Inserts a row filled with empty or zero defaults and AccessStatus-like "1",
				  // then queries again so the editor always gets a row.
				  API_DBHelper.appendAccessRight(get_DID_Str,get_FID_Str,SN,0, new byte[0], "1",new byte[0],0, 0,0,0,0,"","","",new byte[0],W_db,"tbAccessRight");
				  access_cursor.close();
				  access_cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[] {get_DID_Str,get_FID_Str});
				  access_cursor.moveToLast();
			  }
			 
			  //读取该用户的权限
				AccessData data =AccessRight.DB_ToAccessData(access_cursor);  
	   		   
				//进入权限修改画面
				Intent i = new Intent(this, AccessRightActivity.class);
				// Opens the editor in update mode, passing the current AccessData.
				i.putExtra("access_mode",MyApp.ACCESS_RIGHT_UPDATE);
				i.putExtra("ACCESS_DATA",data);
				startActivityForResult(i, 0);
			
			client_cursor.close();
	        access_cursor.close();
	        W_db.close();
   }
	 
 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
 		super.onActivityResult(requestCode, resultCode, data);
 		  		
		// A result without an intent, for example when the editor is left with back, changes
		// nothing.
		if(data!=null)
		{	
			switch (requestCode) 
			{case 0:
					GetAccess = (AccessData)(data.getExtras().getSerializable(ACCESS_DATA_TOKEN));
			    	try{		
						helper = API_DBHelper.getInstance(this);
						SQLiteDatabase W_db = helper.getWritableDatabase();
	
						// Saves the edited access right for this lock and client and keeps the
						// returned bytes for the OTA request.
						GetAccessRight = AccessRight.SaveAccessRight(GetAccess,get_DID_Str,get_FID_Str,"",W_db);
							
						//设定AccessRightSync=1 	
						ContentValues sync_data = new ContentValues();
						// AccessSync "1" makes ReRun show the "S" badge until a sync resets it.
						sync_data.put("AccessSync", "1");	
						W_db.update("tbClientList", sync_data, "DID_Str= ? and FID_Str= ?", new String[] { get_DID_Str,get_FID_Str });
													
						sync_data.clear();
						// Resets AccessStatus to "0", which drops the "expired" suffix in Setting.
						sync_data.put("AccessStatus", "0");	
						W_db.update("tbAccessRight", sync_data, "DID_Str= ? and FID_Str= ?", new String[] { get_DID_Str,get_FID_Str });
						sync_data.clear();

						boolean IsClaim = false;  
				    		    
					      //read Mimetype
						  String selectQuery = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and  DID_Str= ?";
						  // Selects the lock only when bit 1 of the two-digit number at MimeType
						  // characters 24 and 25 (1-based) is set. For example "06" gives 6/2 = 3
						  // and 3 % 2 = 1, so it matches, while "04" gives 2 % 2 = 0. An Otp1 of
						  // "1" marks the lock as claimed.
						  Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
					      Device_cursor.moveToFirst();
						  
					     // With no matching lock row, getString throws; the catch below prints it
					     // and no request is started.
					     if(Device_cursor.getString(2).equals("1"))
					     	IsClaim = true;
					     
						 Device_cursor.close();
						
				   		Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and FID_Str= ? and IsCard='O'", new String[] {get_DID_Str,get_FID_Str});		
				   		// The public-key fetch starts only for an OTA client (IsCard 'O') on a
				   		// claimed lock.
				   		if(cursor_OTA.getCount()>0&&IsClaim)		   		
				   		{	cursor_OTA.moveToFirst();
				   			Email=cursor_OTA.getString(0);		   		
					   		GoLockList(Email);
					   		cursor_OTA.close();		   			
				   		}	
					    W_db.close();
					}
					catch (Exception e) {
							e.printStackTrace();
						}
				break;
			}
		}
	}	
 	
 	//收到列表广播时重新显示资料
	private class List_Recive extends BroadcastReceiver 
	{
		/**
		 * Reloads the screen from the database whenever the list broadcast arrives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {		
			helper = API_DBHelper.getInstance(context);
			SQLiteDatabase W_db = helper.getWritableDatabase();
			
			ReRun(W_db);
			W_db.close();
		}
	}
 	
 	//重新抓数据显示
 	 private void ReRun(SQLiteDatabase W_db)
 	 {
 			//抓取锁的资料
 		 	Cursor Device_cursor = GetLockData(W_db);
 		 	
	 	 	// The mode is read again from the intent, so a reload follows the same branch as
	 	 	// onCreate.
	 	 	Intent i = getIntent();
	 		if(i!=null)
	 			mode = i.getIntExtra("input_mode", 0);
 			
			TextView tv_ClientNM = (TextView) findViewById(R.id.tv_ClientNM);
			edt_NickNM = (MyEditText) findViewById(R.id.nickName);
			sync_icon = (ImageView)findViewById(R.id.img_icon_sync);
			nameTV = (TextView) findViewById(R.id.nameTV);
			TextView tv_ClientType = (TextView) findViewById(R.id.tv_ClientType);
		
			// Unlike onCreate, this pass neither sets EnableLockEvent nor shows the event row, and
			// it has no case for type "Q", so those keep what onCreate set.
			if(mode==1)
			{
				// 建立一个cursor
				String selectQuery = "select * from tbClientList where FID_Str=? and DID_Str= ?";	
				Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str, get_DID_Str });
				Client_cursor.moveToFirst();
				
				if (Client_cursor.getCount() > 0) 
				{
					// 显示Client名称		
					tv_ClientNM.setText(Client_cursor.getString(4));	
					edt_NickNM.setText(Client_cursor.getString(8));
					// 显示Client种类
					if (Client_cursor.getString(17).equals("C"))
						tv_ClientType.setText(R.string.UI_Type_Card);
					else if (Client_cursor.getString(17).equals("O"))
						tv_ClientType.setText(R.string.UI_Type_OTA);
					else if (Client_cursor.getString(17).equals("P"))
						tv_ClientType.setText(R.string.UI_Type_Password);
					else if (Client_cursor.getString(17).equals("F"))
						tv_ClientType.setText(R.string.UI_Type_FingerPrint);
					else if (Client_cursor.getString(17).equals("M"))
						tv_ClientType.setText(R.string.UI_Type_Phone);		
				}
					
				((TextView) findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
				Client_cursor.close();
			}
			else
			{
				findViewById(R.id.LL_nickNM).setVisibility(View.GONE);
				
			// 建立一个cursor
				String selectQuery = "select * from tbClientList where FID_Str=? and DID_Str= ?";	
				Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str, get_DID_Str });
				Client_cursor.moveToFirst();
				
				if (Client_cursor.getCount() > 0) 
				{
					// 显示Client名称		
					tv_ClientNM.setText(Client_cursor.getString(4));	

					edt_NickNM.setText(Client_cursor.getString(8));
					if (!Client_cursor.getString(8).equals("")) 
					{
						tv_ClientNM.setText(Client_cursor.getString(8));
						String nickNM = getString(R.string.nickname);
						nameTV.setText(nickNM);
					}
					// 显示Client種類
					if (Client_cursor.getString(17).equals("C"))
						tv_ClientType.setText(R.string.UI_Type_Card);
					else if (Client_cursor.getString(17).equals("O"))
						tv_ClientType.setText(R.string.UI_Type_OTA);
					else if (Client_cursor.getString(17).equals("P"))
						tv_ClientType.setText(R.string.UI_Type_Password);
					else if (Client_cursor.getString(17).equals("F"))
						tv_ClientType.setText(R.string.UI_Type_FingerPrint);
					else if (Client_cursor.getString(17).equals("M"))
						tv_ClientType.setText(R.string.UI_Type_Phone);
				}
				
				((TextView) findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
				Client_cursor.close();
			}
				Device_cursor.close();
				saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
				saveSep = (View) findViewById(R.id.rightMenuSep);
				saveBtn.setImageResource(R.drawable.icon_save);
				saveBtn.setOnClickListener(onSaveClick);			
				saveBtn.setVisibility(View.INVISIBLE);
				saveSep.setVisibility(View.INVISIBLE);		
				findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
				
				ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
				backBtn.setImageResource(R.drawable.icon_back);
				backBtn.setOnClickListener(onBackClick);
				
				if (edt_NickNM != null) {
					edt_NickNM.addTextChangedListener(watcher);
				}
				
				// 显示是否在同步
				String selectQuery = "Select AccessSync from tbClientList where DID_Str= ? and FID_Str= ?";
				// AccessSync "1" shows the badge with "S"; a missing row, null or any other value
				// hides both the sync icon and the badge.
				Cursor Device_cursor_1 = W_db.rawQuery(selectQuery, new String[] {get_DID_Str,get_FID_Str});
				Device_cursor_1.moveToFirst();
				
				if(Device_cursor_1.getCount()>0&&Device_cursor_1.getString(0)!=null&&Device_cursor_1.getString(0).equals("1"))		
				{	badge_sync.setText("S");
					badge_sync.show(); 
				}
				else
				{
					sync_icon.setVisibility(View.INVISIBLE);
					badge_sync.setVisibility(View.GONE);				
				}
				Device_cursor_1.close();
			
			//显示资料
			Setting(W_db);
	}
 	
	 View.OnClickListener onBackClick = new View.OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{	finish();															
		}	 
	 };

	 View.OnClickListener onSaveClick = new View.OnClickListener() 
	 {
		@Override
		public void onClick(View v) 
		{
			// Hides the save button at once; it reappears on the next edit.
			saveBtn.setVisibility(View.INVISIBLE);
			saveSep.setVisibility(View.INVISIBLE);

					 final SQLiteDatabase W_db = helper.getWritableDatabase();

					ContentValues data  = new ContentValues();
					data.put("NickNM", edt_NickNM.getText().toString().trim());
					 // Matches on FID_Str alone, so every tbClientList row with this FID, on any
					 // lock, gets the new nickname.
					 W_db.update("tbClientList",  data, "FID_Str= ?", new String[] { get_FID_Str });
					
					 String LogQuery = "SELECT * FROM tbLog_"+ get_DID_Str + " where FID_Str=?";	
					 Cursor Log_cursor = W_db.rawQuery(LogQuery,new String[] {get_FID_Str});
			    	 Log_cursor.moveToFirst(); 
					 
					 //tbLog+"的Log需要跟着修改NickNM
					 ContentValues data_log  = new ContentValues(); 
					// Log rows are renamed only when the nickname is non-empty. The update covers
					// every table whose name matches the LIKE pattern tbLog%, not only this lock's
					// log.
					if(Log_cursor.getCount()>0&&!edt_NickNM.getText().toString().trim().equals(""))
					{	 
						 data_log.put("UserNM", edt_NickNM.getText().toString().trim());    	 
							
							String[] selectionArgs2 = { "tbLog%" };
							Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '"+selectionArgs2[0]+"' and type='table' ", null);
							if(table_cursor.moveToFirst())	  
							{
								while(!table_cursor.isAfterLast()) 
					       		{  
									String TableNM = table_cursor.getString(0);
									W_db.update(TableNM, data_log, "FID_Str=?", new String[] { get_FID_Str });
					           		table_cursor.moveToNext();  
							    }	  
							}
							 table_cursor.close();
					}
					// Sets a shared restart flag in MyApp to "true" after the nickname is written.
					MyApp.Sync_Restart = "true";
						 
					//更新小写的Nick_UserNM
					data_log.clear();		
					// The lowercase search name uses the trimmed nickname, or falls back to
					// UserName from column 4; for example "Amy " becomes "amy".
					if(!edt_NickNM.getText().toString().trim().equals(""))
				 		 data_log.put("Nick_UserNM", edt_NickNM.getText().toString().trim().toLowerCase());
					else
				 		 data_log.put("Nick_UserNM", UserName.toLowerCase());

					 W_db.update("tbClientList",  data_log, "FID_Str=?", new String[] { get_FID_Str });
	
					//改变锁具事件
					ContentValues data_param  = new ContentValues();		
					// The event checkbox value also sets the notify flag.
					data_param.put("SetEvent", Event_value);			    			   		    
					data_param.put("NotifyFlag", Event_value);	 //改变通知事件			
					W_db.update("tbClientList",  data_param, "DID_Str= ? and FID_Str= ?", new String[] {get_DID_Str, get_FID_Str });
				    
					// The duplicate-name check runs after all writes; when it reports a duplicate,
					// only a warning dialog is shown.
					boolean DuplicateNM = DuplicateName.CheckName("NickNM", "UserName", "tbClientList", edt_NickNM.getText().toString().trim(), "DID_Str", 1, W_db);
				
					if(DuplicateNM)
					{		if (dlg != null)
								dlg.dismiss();
							dlg = new CustomDialog(EditUserLockInfo.this);
						    dlg.show();
						    dlg.setProgressBar(false);
						    dlg.setTitleText(R.string.Tran_DuplicateNM_title);	
						    dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);	
						    dlg.setMessageICon(R.drawable.message_warning);
					}
					 
				    W_db.close();
			}
	 };
	 
	 /**
	  * Toggles between "1" and "0" and swaps the checkbox image; nothing is stored until save.
	  */
	 public void OnEventClick(View v) 
     {   if(Event_value.equals("1"))
    	 {  ctv.setImageResource(R.drawable.check_button_n);
    	    Event_value = "0";
    	 }
    	 else
    	 {  ctv.setImageResource(R.drawable.check_button_c);
            Event_value = "1";
    	 }
    	 
    	 saveBtn.setVisibility(View.VISIBLE);
    }
	 
	 TextWatcher watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Any change to the nickname shows the save button.
				saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
				saveBtn.setVisibility(View.VISIBLE);

				// Limits the nickname to 16 UTF-8 bytes by deleting the last character. The
				// deletion fires afterTextChanged again, so trimming repeats until the text fits;
				// for example, six 3-byte characters (18 bytes) lose one and end at 15 bytes.
				if (arg0.toString().getBytes().length > 16)
				{
					arg0.delete(arg0.length() - 1, arg0.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		
		//******************************Handler**********************************
		class MyHandler extends Handler 
		{
				/**
				 * Context used for the Infos and PendingRequestMaker singletons and the request.
				 */
				private Context mContext;

				public MyHandler(Context context) {
					mContext = context;
				}

				@Override
				public void handleMessage(Message msg) 
				{					
					switch (msg.what) 
					{
						// Message 1 comes from the GetPublicKey thread once its lookup returns.
						case 1:				
								try {		
									Infos mInfos = Infos.singleton(mContext);
									// The CommSN taken for this lock is stored as CommSeq_SN and
									// is also passed to the request, so both carry the same
									// sequence number.
									int CommSN = mInfos.getAddCommSN(get_DID_Str, 1);

									//产生可上传之resuest AccessRight Encode
									final SQLiteDatabase W_db = helper.getWritableDatabase();
									// Encodes the saved access right for this client as OTA data,
									// which is then passed to the request.
									byte[] GetTID_Data = API_OTA_Prepare.OTA_AccessRight_toClient(get_DID_Str,FID_byte,GetAccessRight,W_db,GetAccessRight,EditUserLockInfo.this);
									
									// Closes the connecting dialog opened by GoLockList.
									if (dlg != null && dlg.isShowing())
										dlg.dismiss();
									
										ContentValues data_device  = new ContentValues();
							     		data_device.put("CommSeq_SN", CommSN);
					      	    		// The FID string is rebuilt from FID_byte as hex, so it
					      	    		// must match how FID_Str is stored in tbClientList.
					      	    		String FID_Str = String_Byte.bytArrayToHex(FID_byte);
							        	W_db.update("tbClientList",  data_device, "DID_Str=? and FID_Str= ?", new String[] {get_DID_Str,FID_Str });
							        	
									 Request_UpdateCredential request = new Request_UpdateCredential(mContext,get_DID_Str,FID_byte,GetTID_Data,"", "", CommSN);
								   	 // The request is handed to the pending-request queue
								   	 // singleton; sending it is left to that queue.
								   	 PendingRequestMaker.singleton(mContext).put(request);								  				        
								  	 
					        	     W_db.close();
								}
								catch (Exception e) {
									try {									
											e.printStackTrace();
									} 
									catch (Exception e1) {		
										e1.printStackTrace();
										
										if (dlg != null)
											dlg.dismiss();									
										dlg= new CustomDialog(EditUserLockInfo.this);
					        			dlg.show();
					        	    	dlg.setProgressBar(false);
					        	    	dlg.setTitleText(R.string.connection_failed);	
					        	    	dlg.setMessageText(R.string.check_network_availability);						
									}										
								}									
						break;	
					}
					super.handleMessage(msg);
				}
	   }
		
}
