/*
 * Handles NFC tag discoveries and Android Beam pushes for the app. onCreate prepares the database,
 * device identifiers and NFC foreground dispatch, and may replay its launch intent through
 * onNewIntent. onNewIntent reads the first NDEF record's type and payload and, based on the shared
 * state strings in MyApp and GlobalVar, sends the IsoDep tag to pairing, the device flow, firmware
 * update or a Bluetooth client connection. Those flows report back through MyHandler messages that
 * call ShowInfo, which builds a CustomDialog from the device's database row. Runnables posted on
 * mHandlerTime close the activity after a delay.
 */
package ralroRio.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import blue_tooth_NFC.ClientSocket;
import blue_tooth_NFC.ServerSocket;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.FW_UpdateActivity;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.P2P_Activity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.RegisterInfoActivity;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Scramble_Fun;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_DB_Check_Write;
import nfc.api.API_Device_Oriented;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_PRCProcess;
import nfc.api.API_Pairing;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.Sync_Response;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

@SuppressLint("NewApi")
public class AppSetupActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{  
	public static NfcAdapter mAdapter;
	/**
	 * Created in onCreate with FLAG_ACTIVITY_SINGLE_TOP for this class, so tags dispatched while
	 * in the foreground reach onNewIntent of the running instance; onResume relies on it being
	 * set.
	 */
	public static PendingIntent mPendingIntent;	
	public static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Bluetooth adapter address read in onCreate; when non-null it is pushed as a text record in
	 * onResume and prefixed to the Beam payload in createNdefMessage.
	 */
	public static String MAC_addr;
	public static String Wifi_mac;
	private Handler mHandlerTime = new Handler();
	/**
	 * Handler passed to MainFlow, ClientSocket and ServerSocket; its message codes 1 to 6 are
	 * handled by MyHandler.
	 */
	private Handler mMsg = new MyHandler();
	public static PopupWindow pop;    
  	private CustomDialog dlg; 
  	private boolean hasUserName;
  	/**
  	 * Set when a Bluetooth address payload arrives while Bluetooth is off, so the end of
  	 * onNewIntent keeps the activity open for the enable request.
  	 */
  	private boolean GoBT=false;
  	/**
  	 * Static so the handler found before the first install is kept across instances; mCrashHandler
  	 * lets onDestroy restore it only while this instance's handler is still installed.
  	 */
  	private static Thread.UncaughtExceptionHandler sDefaultHandler;
  	private Thread.UncaughtExceptionHandler mCrashHandler;
  	private API_DBHelper helper;
  	/**
  	 * Shared writable database opened in onCreate, reopened by ShowAlertDialogAnd3Button when
  	 * closed, and closed in onDestroy or when onCreate fails.
  	 */
  	private static SQLiteDatabase W_db;	
  	private NdefMessage Push_msg;
  	public static String PassFirst="First"; 
  	public static int IsFirst =1;
	private String TAG = "ViewTag";		
	int ActivityID=0;  
	/**
	 * Starts as 16 zero bytes; replaced by MainFlow results or by MyHandler case 2, and may become
	 * null, which ShowAlertDialogAnd3Button maps to an all-zero hex DID.
	 */
	private byte []DID_byte= new byte[16]; 		
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{  
		// This handler replaces the process-wide default; an uncaught exception on any thread
		// finishes this activity and is then passed on to the previous default handler.
		if (sDefaultHandler == null)
			sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(mCrashHandler = new Thread.UncaughtExceptionHandler() 
		{  
			@Override  
			public void uncaughtException(Thread thread, Throwable ex) 
			{  
				AppSetupActivity.this.finish();   
				if (sDefaultHandler != null && sDefaultHandler != this)
					sDefaultHandler.uncaughtException(thread, ex);
			} 
		});   			
    	super.onCreate(savedInstanceState);
    	// These objects are created only so their constructors run with this context; the
    	// references are not kept.
    	new TransferDB(this);
    	new API_PRCProcess(this);
    	new Sync_Response(this);
		
		boolean isLock = false;  
    	LogShow.Log_Show("SysTime", "before_KeyguardManage:" +
    			MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));    	
		    // isLock decides below whether the launch intent is processed or the activity finishes
		    // without acting.
		    KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		    if( myKM.inKeyguardRestrictedInputMode())
		    {
		        isLock = true;
		    }
		    LogShow.Log_Show("SysTime", "after_KeyguardManage:" +
	    			MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
    	try 
    	{	
	    	//拿取SIM 卡的序號
		    try		
	        {   
		        TelephonyManager telephonyMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		        // Any failure is ignored; the value is replaced below by ANDROID_ID before it is
		        // scrambled.
		        GlobalVar.simNum = telephonyMgr.getSimSerialNumber();
	        }
	        catch (Exception e) 
	        {}
		    
			mAdapter = NfcAdapter.getDefaultAdapter(this);	
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();				
			if(mBluetoothAdapter!=null)
				MAC_addr=mBluetoothAdapter.getAddress();
				
	        if(mBluetoothAdapter==null)
	        	LogShow.Log_Show("SysTime", "mBluetoothAdapter== null");
			String android_id ="";
	        
	        android_id =	Settings.Secure.getString(getBaseContext().getContentResolver(),
	        Settings.Secure.ANDROID_ID);
  		    GlobalVar.simNum = android_id;
		    
			GlobalVar.simNum = Scramble_Fun.Scramble_SIM(GlobalVar.simNum); 			
			helper = new API_DBHelper(this);			
			W_db = helper.getWritableDatabase(); 
			API_DBHelper.tableCreate(W_db,this);		
			// hasUserName gates both the registration redirect below and all tag handling in
			// onNewIntent.
			hasUserName = Infos.singleton(this).hasUserName();
			
			// With NFC hardware, no user name and no background restart, registration opens;
			// setting NowState to ChangeUserNM also stops the launch intent from being processed
			// further down.
			if(mAdapter!=null && (!hasUserName)  && !MyApp.State_ReStart.equals("back_ground") )
			{					
				MyApp.NowState="ChangeUserNM";
				Intent i = new Intent(this, RegisterInfoActivity.class);
				if( MyApp.ClosePage.equals("re-gegister"))
					i.putExtra("PassRegister", "Register");
				i.putExtra("PURPOSE", RegisterInfoActivity.Purpose.FIRST_TIME_USE);
		        startActivity(i); 			
		        MyApp.ClosePage="";
			} 
			//get the sql content for the user name   
	        Cursor cursor = W_db.rawQuery("SELECT * FROM tbParam", null);
	        cursor.moveToFirst();    
	        if (cursor.getCount() > 0)
	        	GlobalVar.OwnNM = cursor.getString(1);  
	        cursor.close();  
	        
	        //初始化DB	        
	        try
	        {
	        	// Failures are only printed so startup continues.
	        	API_DB_Check_Write.DBInitialWrite(null, this) ;
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
            }	        
	        SQL_Print getSQL= new SQL_Print(this);
	        getSQL.GeneralSQL("tbDeviceList", "", "", "select FW_Ver, DID_Str, DeviceNM from tbDeviceList where SN_Str='00'");		  		   	        
	        
			if(mBluetoothAdapter!=null)
				mBluetoothAdapter.cancelDiscovery();
			mPendingIntent = PendingIntent.getActivity(this, 0,  
		        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			// The launch intent is handled only when NFC is enabled, no user-name change or
			// background restart is pending, sync is not blocked and the state is not closeMain;
			// on a locked screen the state is cleared and the activity finishes instead.
			if((mAdapter!=null) && mAdapter.isEnabled())
			{
				if(!MyApp.NowState.equals("ChangeUserNM") && !MyApp.State_ReStart.equals("back_ground"))
				{
					try
					{
						if(!GlobalVar.BlockSync && !MyApp.NowState.equals("closeMain") )
						{	
							if(!isLock)
								onNewIntent(getIntent());	
						    else
						    {
						    	MyApp.NowState="";
						    	finish();		
						    }				
						}						
					}
					catch (Exception e) 
				    {}
				}
				else 
					MyApp.State_ReStart="";
									
			}
			else
			{ 
				// NFC is missing or off: the NFC_Disabled dialog is shown, and its close button
				// opens NFC settings when an adapter exists.
				GlobalVar.ErrorStatus = "NFC_Disabled";
				ShowInfo(GlobalVar.ErrorStatus, false, DID_byte, false);	
			}
			// closeMain suppresses only one launch, because it is cleared here.
			if(MyApp.NowState.equals("closeMain"))
				MyApp.NowState="";
		}
		catch (Exception e) 
		{
			// Any startup exception closes the database and ends the activity.
			if(W_db!=null)
				W_db.close();
			finish();
		}
	}	 
	public void onPause()
	{
		 try
		 {
			super.onPause(); 
			if (mAdapter != null) 
			{ 
				// Foreground dispatch may only be active while the activity is resumed, so it is
				// turned off here and turned back on in onResume.
				mAdapter.disableForegroundDispatch(this);
			} 	 
		 }
		 catch (Exception e) 
	     {}
	}  	
    @SuppressLint("NewApi")
	public void onResume() 
	{
		super.onResume();			
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		if((mAdapter!=null) )			
		{
			// Registers this activity for both Beam callbacks, createNdefMessage and
			// onNdefPushComplete.
			mAdapter.setNdefPushMessageCallback(this, this);		
			mAdapter.setOnNdefPushCompleteCallback(this, this); 
			if(MAC_addr!=null)
			{
				// The Bluetooth address goes out as a plain NDEF text record through foreground
				// push.
				NdefMessage message =new NdefMessage(new NdefRecord[] {newTextRecord(MAC_addr)});
				mAdapter.enableForegroundNdefPush(this, message);	
			}
			// Matches NDEF_DISCOVERED for any MIME type, plus tags with the NfcF technology.
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		    try 
		    {
		        ndef.addDataType("*/*");
		    } 
		    catch (Exception e) {
		        // addDataType declares MalformedMimeTypeException; it is rethrown unchecked.
		        throw new RuntimeException("fail", e);
		    }			
		    IntentFilter[] filters = new IntentFilter[] {
		    ndef,
		    }; 
		    String[][] techLists = new String[][] 
		    { 
				    new String[] 
				    { 
				        NfcF.class.getName()
				    } 
		    };			    
		    mAdapter.enableForegroundDispatch(this, mPendingIntent, filters, techLists);
		}
	} 
    @Override
	protected void onStop ()
	{
    	super.onStop(); 	  		  
	} 
    @Override
    protected void onDestroy ()
    {    	
    	// Dismissing the dialog before the activity goes away keeps its window from outliving the
    	// activity.
    	if(dlg!=null) 
	        if(dlg.isShowing())
	        {
	        	dlg.dismiss();
	        	dlg=null;		    							
	        }
        
      if(W_db!=null)  
    	  W_db.close(); 
      
      // Restores the previous default only if this instance's handler is still installed, so a
      // handler installed later by another instance is left in place.
      if (Thread.getDefaultUncaughtExceptionHandler() == mCrashHandler)
    	  Thread.setDefaultUncaughtExceptionHandler(sDefaultHandler);
      
      super.onDestroy(); 
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
		// Any touch-down that no view consumes closes the activity.
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			finish();     
			return true;
		}
        return super.onTouchEvent(event);
    }     
    @SuppressLint("NewApi")
    public void UserOnclick(View uriView) throws Exception
  	{ 
    }
    public void PassWordOnClick(View cv)
    {
    }
    public void NFC_ExitOnClick(View cv)
    {
		// Ends the whole process, not just this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);    	
    }	
	@SuppressLint("NewApi")
	@Override     
	public void onNewIntent(Intent intent) 
	{
		// Without a user name, or while BlockSync is set, every intent just finishes the activity.
		if (!GlobalVar.BlockSync && hasUserName)
		{
			try
			{ 
				super.onNewIntent(intent); 		
				String action = intent.getAction();        
			    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || 
				      NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)|| 
				      NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) 
	      
				{	    	
					file_stream.writeText_continue("Info", "Input.txt", ", New Intent"+ "\n", true);		    				
					if(GlobalVar.ErrorStatus.equals("ComError"))
						GlobalVar.ErrorStatus = "";			   
					// IsoDep.get returns null for tags without IsoDep support; the flows below
					// receive that value unchanged.
					GlobalVar.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); 				 			
					GlobalVar.myCard = IsoDep.get(GlobalVar.tag); 		
					GlobalVar.MsgID.clear();
					String GetMAC_addr="";
					// For NDEF and TAG actions getNdefMessages always returns at least one
					// message; for TECH_DISCOVERED it returns null, so indexing throws and the
					// outer catch finishes the activity.
					NdefMessage new_msg= getNdefMessages(intent)[0];
					GlobalVar.MimeType=new String(new_msg.getRecords()[0].getType());				 
					// Type length minus 11; for example, a 16-character type gives 5.
					GlobalVar.OffSet = GlobalVar.MimeType.length() - 11;
					boolean IsPRC = API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, this);
					try 
					{
						// The trimmed UTF-8 payload is checked below for the
						// Bluetooth-address-plus-UUID form.
						GetMAC_addr = new String(new_msg.getRecords()[0].getPayload(),"UTF-8").trim();
					} catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					
					// Only the first matching branch runs: pairing, IPA admin, KeepUpdate,
					// StartFW, Bluetooth payload, then the default sync.
					if (MyApp.StartPairing.equals("Start") || MyApp.StartPairing.equals("Motion"))
					{							 							
						try	
						{
							// Pairing counts as done only when PairingProcedure returns true and
							// ErrorStatus is not NoPairing; pairing is then stopped and the
							// activity closes.
							if( (API_Pairing.PairingProcedure(MyApp.pairing_din.getText().toString(), 
										  MyApp.pairing_nm.getText().toString(), GlobalVar.myCard,this) ) &&
									 !GlobalVar.ErrorStatus.equals("NoPairing"))	
							{								
								MyApp.StartPairing = "Stop";
								GlobalVar.ErrorStatus = "";								
								finish(); 
							}						
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							finish();
						}
					}
					else if(MyApp.NowState.equals("IPA_Admin_Start") || MyApp.NowPage.equals("IPAPair") )
					{
						try 
						{						
							MyApp.NowState="IPA_Admin_Start"; 
							DID_byte = API_Device_Oriented.MainFlow("IPA", GlobalVar.myCard , mMsg ,IsPRC, this, W_db, helper);					
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}     					
					else if(MyApp.NowState.equals("KeepUpdate"))
					{
						file_stream.writeText_continue("Info", "StartFW.txt",  "AppSetup_KeepUpdate:"+ MyApp.NowState+ "\n", true);
						Intent i = new Intent(this, FW_UpdateActivity.class);
						i.putExtra("DID", GlobalVar.DID_Get_Str);
				        startActivity(i);
					}
					else if(MyApp.NowState.equals("StartFW"))
					{
						file_stream.writeText_continue("Info", "StartFW.txt",  "AppSetup_StartFW:"+ MyApp.NowState+ "\n", true);
						DID_byte = API_Device_Oriented.MainFlow("StartFW", GlobalVar.myCard , mMsg ,IsPRC, this, W_db, helper);	
					}
					else if( (GetMAC_addr.length()== 53) && (GetMAC_addr.indexOf(":")==2) && GetMAC_addr.substring(14,15).equals(":") )
					{
						Thread.sleep(1000); 
						new ClientSocket(this);
						mMsg = new MyHandler();
						// With Bluetooth off, a dialog's close button asks the system to enable
						// it, and GoBT keeps the activity alive meanwhile.
						if(!mBluetoothAdapter.isEnabled())
						{								
							GoBT=true;
							if(dlg!=null) 
						        if(dlg.isShowing())
						        {
						        	dlg.dismiss();
						        	dlg=null;		    							
						        }
							CustomDialog dlg = new CustomDialog(this);
							dlg.show();												
							dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
							dlg.setTitleText(R.string.Tran_UI_EnableBT_title); 	        					
							dlg.setProgressBar(false);
							dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener(){
								public void onClick(boolean NoParam)   		
								{ 
									Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(mIntentOpenBT, 1); 								 												
								}
							}, false, 0); 	    					
																		
						}	
						else
						{
							// With Bluetooth on, the client connects using the payload; switching
							// MimeType to the PRC type makes the final block below neither finish
							// nor show a dialog.
							ClientSocket.InitialSetting(GetMAC_addr, mMsg);	
							GlobalVar.MimeType="melrato/odin_PRC";
						}
						MyApp.NowState="";

					}
					else if(MyApp.NowState.equals("")|| MyApp.NowState.equals("PRC_Push"))
					{
						try 
						{				
							LogShow.Log_Show("SysTime", "Before Unlock Sync:"+
									MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))); 
							DID_byte = API_Device_Oriented.MainFlow("",GlobalVar.myCard , mMsg ,IsPRC,this, W_db, helper);
							LogShow.Log_Show("SysTime", "After Unlock Sync:"+
									MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))); 	 
						} 
						catch (InterruptedException e1) {    					
							e1.printStackTrace(); 
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					 
					// During auto pairing, unless pairing has stopped, the activity closes when
					// the main page is showing; otherwise MainActivity is restarted after 50 ms by
					// timer_Pairing.
					if(MyApp.NowState.equals("Auto_Paring")) 
					{
						if(!MyApp.StartPairing.equals("Stop"))
							if(MyApp.NowPage.equals("MainActivity"))
								finish();
							else
								mHandlerTime.postDelayed(timer_Pairing, 50);
					}					
					else if(MyApp.StartPairing.equals("Error"))
						finish(); 
			    }
			    else
			    {
			    	// Not an NFC intent: route by the current state
			    	if(!MyApp.NowState.equals("PRC_Push") && !MyApp.NowState.equals("NO_TID") && !MyApp.NowState.equals("PRC_ShowMsg"))
			    	{
			    		// In gate mode (EnableGate "T") the activity stays; otherwise control
			    		// returns to MainActivity.
			    		if(!GlobalVar.EnableGate.equals("T"))
			    		{
			    			Intent New_intent = new Intent();
			    			New_intent.setClass(this, MainActivity.class);
			    			startActivity(New_intent);
			    			finish();
			    		}
			    	}
			    	else if(MyApp.NowState.equals("NO_TID"))
			    	{
			    		// Setting the status and a type containing the app prefix makes the final
			    		// block below show the NO_TID dialog.
			    		GlobalVar.ErrorStatus = "NO_TID";
			    		GlobalVar.MimeType = "melrato/odin";
			    	}
			    	else if(!MyApp.NowState.equals("PRC_ShowMsg"))
			    	{
			    		Intent New_intent = new Intent();
			    		New_intent.setClass(this, P2P_Activity.class);
			    		startActivity(New_intent);
			    		finish();
			    	}
			    }
			    // A MIME type without the app prefix ends the activity unless a Bluetooth enable
			    // request is pending.
			    if ((GlobalVar.MimeType.indexOf("melrato/odin")<=-1) && !GoBT) 			
				      finish(); 
				    else if ((GlobalVar.MimeType.indexOf("melrato/odin")>-1))
				    {				    	
				    	// These states are handled by their own flows and show no dialog here; the
				    	// state is cleared except for Auto_Paring and StartFW.
				    	if(MyApp.NowState.equals("Auto_Paring") || MyApp.StartPairing.equals("Stop") || MyApp.NowState.equals("StartFW") || 
				    			GlobalVar.ErrorStatus.equals("IPA_OK") || MyApp.NowState.equals("KeepUpdate") )	
				    	{
				    		if(!MyApp.NowState.equals("Auto_Paring") && !MyApp.NowState.equals("StartFW"))
				    			MyApp.NowState="";
				    		return;
				    	}
				    	try
				    	{
				    		// The result dialog is shown once and a 5-second close timer is
				    		// re-armed; removing the callback first keeps only one pending.
				    		if(!GlobalVar.MimeType.equals("melrato/odin_PRC") && !MyApp.NowState.equals("IsShown"))
				    		{
				    			file_stream.writeText_continue("Info", "log.txt", "1st Msg ,"+ "\n", true);
			    				ShowInfo(GlobalVar.ErrorStatus, false, DID_byte, false);					    			
						    	mHandlerTime.removeCallbacks(timerRun_Count_Down);   						    	
						    	MyApp.ClosePage = "stop";
						    	mHandlerTime.postDelayed(timerRun_Count_Down, 5000);
						    	GlobalVar.ErrorStatus="";
				    		}
					    	else
					    		MyApp.NowState="";
						    				    	
				    	}
				    	catch (Exception e) 
				  	   {}				    	
				    	
				    }					    
			}
			catch (Exception e) 
			{
				// Any failure finishes the activity and releases the sync block so later tags are
				// handled.
				finish();
				GlobalVar.BlockSync = false;	 			
			}
		}
		else 
			finish();		
	}  
	NdefMessage[] getNdefMessages(Intent intent) 
	{
		// Parse the intent
		NdefMessage[] msgs = null;
		String action = intent.getAction();
		// TECH_DISCOVERED is not accepted here, so that action yields null and the activity
		// finishes.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
		{
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) 
			{					 			
				msgs = new NdefMessage[rawMsgs.length];				
				for (int i = 0; i < rawMsgs.length; i++) 
					msgs[i] = (NdefMessage) rawMsgs[i];	
				return msgs;
			}
			// Unknown tag type
				byte[] empty = new byte[0];
				// Placeholder for tags without NDEF data; its empty type lacks the app prefix, so
				// onNewIntent ends by finishing.
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] {record});
				msgs = new NdefMessage[] {msg};
			
		}
		else 
		{
			LogShow.Log_Show(TAG, "Unknown intent.");
			finish();
		}
		return msgs;
	}	    
	// Builds an NDEF text record (English language code) holding the given text
	 public static NdefRecord newTextRecord(String msg)
	 {
		 byte[] langBytes = Locale.ENGLISH.getLanguage().getBytes(Charset.forName("US-ASCII"));
	     byte[] textBytes = msg.getBytes(Charset.forName("UTF-8"));
	     // Per the NDEF Text record format, the status byte holds the language-code length with
	     // the UTF-8 bit clear; for "en" it is 2, so "AB" becomes the 5 bytes 2, 'e', 'n', 'A',
	     // 'B'.
	     char status = (char) (langBytes.length); 
		 byte[] data = new byte[1 + langBytes.length + textBytes.length];
		 data[0] = (byte) status;
		 System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		 System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
		 return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
	 }		 
	 private Runnable timerRun_Count_Down = new Runnable()
     {
        public void run()
        {
        	// Closes the activity and clears the state unless the IPA admin flow is still running.
        	if(!MyApp.NowState.equals("IPA_Admin_Start"))
        	{	
        		finish();   
        		MyApp.NowState="";
        	}
        	
        	// In gate mode, later intents are blocked so they only finish the activity.
        	if(GlobalVar.EnableGate != null && GlobalVar.EnableGate.equals("T"))
        		GlobalVar.BlockSync =true;	        								
        }
     }; 
     private Runnable timerRun_Sync_Block = new Runnable()
     {
        public void run()
        {
        }
     }; 
     @SuppressLint("NewApi")
	public void ShowInfo(String NowMsg, boolean ShowProgress, byte[] DID_byte, boolean CallSubThread) 
     {
		try
		{ 			
			{
				// Returns resource ids for the title and content; 0 means none, which leaves that
				// text empty.
				int[] GetID = NewShowUI.StateShowUI_New(NowMsg);			
				String GetTitle = "";
				String GetCont1 = "";
				
				if (GetID[0] != 0)
					GetTitle = this.getString(GetID[0]);	
				if(GetID[1] != 0)
					GetCont1 = this.getString(GetID[1]);
				// In gate mode the title is returned to the caller as the activity result, and no
				// dialog is shown below.
				if(GlobalVar.EnableGate.equals("T"))
				{
					Intent i = new Intent();
					i.putExtra(Intent.EXTRA_TEXT, GetTitle); 
					setResult(RESULT_OK, i);										
				}				
				String AllSubMsg="";
				// A dialog appears only when both a title and content were found.
				if(!GetTitle.equals("") && !GetCont1.equals(""))
				{	
					if(!GlobalVar.ErrorStatus.equals("IPA_OK") )
					{
						if(!GlobalVar.EnableGate.equals("T") )
								ShowAlertDialogAnd3Button(GetTitle, GetCont1, AllSubMsg, NowMsg, ShowProgress, DID_byte, CallSubThread);
						GlobalVar.ModalID_Str ="";
					}
					else
					{
						// IPA_OK shows no dialog; the activity instead closes after 100 ms through
						// the count-down runnable.
						mHandlerTime.removeCallbacks(timerRun_Count_Down);   						    	
				    	mHandlerTime.postDelayed(timerRun_Count_Down, 100);
					}
				}
	       }   
		}
		catch (Exception e) 
        {}
     } 
     private boolean LowBatt=false; 
     private void ShowAlertDialogAnd3Button(String Title, String Content, String SubMsg,
    		 String NowMsg, boolean ShowProgress, byte[] DID_byte, boolean CallSubThread) 
     {  
    	String DID_Str;
	 	// Converts the DID bytes to hex; a null DID uses 32 zeros, which also selects the home
	 	// icon below.
	 	if(DID_byte!=null)
	 		DID_Str=String_Byte.bytArrayToHex(DID_byte);
	 	else
	 		DID_Str="00000000000000000000000000000000";	
	 	if(!W_db.isOpen())
			W_db = helper.getWritableDatabase(); 	 
         Cursor cursor_batt = W_db.rawQuery("select LowBattery, Lock_NickNM, DeviceNM from tbDeviceList where DID_Str='"+DID_Str+"'", null); 		 		
         cursor_batt.moveToFirst(); 
         // LowBattery "1" sets LowBatt, except for the PRC MIME type.
         if(cursor_batt.getCount() > 0 && !GlobalVar.MimeType.equals("melrato/odin_PRC"))
         {
        	 if(cursor_batt.getString(0).equals("1"))
        	 {        		 
        		 LowBatt=true;     		 
        	 }
         }
         cursor_batt.close();
         // Nothing is shown when the content is empty.
         if(!Content.equals(""))
         {
        	 if(dlg!=null) 
		        if(dlg.isShowing())
		        {
		        	dlg.dismiss();
		        	dlg=null;		    							
		        }
		    dlg = new CustomDialog(this);
		    // With CallSubThread (message code 4), the close timer is cancelled and the dialog's
		    // thread is started with the battery flag before the dialog is shown.
		    if(CallSubThread)
		    {
		    	mHandlerTime.removeCallbacks(timerRun_Count_Down);   	
		    	dlg.CallThread(LowBatt);	
		    	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	dlg.show();		    	
		    }
		    else
		    	dlg.show();
		    
		    dlg.setProgressBar(ShowProgress);
		    // Device dialogs use a drawable named by the first four hex digits of the DID, e.g. a
		    // DID starting 1A2B gives the suffix 1A2B; getIdentifier returns 0 when no such
		    // drawable exists.
		    if( ( NowMsg.equals("ComError")||NowMsg.equals("")|| DID_Str.equals("00000000000000000000000000000000") ) == false )
		    {		    	
		    	String image_str = "icon_admin_lock_"+DID_Str.substring(0, 4);
		    	int resID = getResources().getIdentifier(image_str, "drawable","com.melrato.keybutler");
		    	dlg.setICon(resID);
		    }
		    else
		    	dlg.setICon(R.drawable.icon_home_app);	
	    	String LockNickNM ="";
	    	
			if(!W_db.isOpen())
				W_db = helper.getWritableDatabase(); 	    		    	
	         Cursor cursor = W_db.rawQuery("select LowBattery, Lock_NickNM, DeviceNM from tbDeviceList where DID_Str='"+DID_Str+"'", null); 		 		 
	         cursor.moveToFirst(); 
	         if(cursor.getCount() > 0 && !GlobalVar.MimeType.equals("melrato/odin_PRC"))
	         {
	        	 // Low battery replaces the title and content with the battery message and icon.
	        	 if(cursor.getString(0).equals("1"))
	        	 {       		 
            		 String getStr = this.getString(R.string.Tran_MesBox_cont_Battery);                		 
            		 SubMsg=SubMsg+getStr;
            		 Content = getStr;
            		 Title = getStr;
            		 LowBatt=true; 	            		
            		 dlg.setMessageICon(R.drawable.icon_low_battery);
            		 
	        	 }
	        	 // The lock nickname is preferred, with the device name as fallback; for the PRC
	        	 // type the device name is always used.
	        	 if(!cursor.getString(1).equals(""))
	        		 LockNickNM = cursor.getString(1);
	        	 else
	        		 LockNickNM = cursor.getString(2);
	         }
	         if(GlobalVar.MimeType.equals("melrato/odin_PRC") && cursor.getCount() > 0)
	         {
	        	 LockNickNM = cursor.getString(2);
	         }
	         	         
	        if(!LowBatt)
	        {
		        // OK_icon "false" shows the denied icon, "true" the granted icon, and any other
		        // value hides it.
		        if (GlobalVar.OK_icon.equals("false"))
		        	dlg.setGrantedICon(R.drawable.message_denied,true);				
				else if (GlobalVar.OK_icon.equals("true"))
					dlg.setGrantedICon(R.drawable.icon_granted,true);						
				else 
					dlg.setGrantedICon(R.drawable.icon_granted,false);	      	        		     
	        }
	        
			if(GlobalVar.OK_icon.equals("true") )
			{	
				{ 
				    // Titles longer than 16 characters disable the left icon.
				    if(LockNickNM.length() > 16)
				    	dlg.DisableLeftICon();
					dlg.setMessageText("\n"+Content+"\n" );				
					dlg.setTitleText(LockNickNM.trim());
				}				
			}
			else
			{	
				dlg.setMessageText("\n"+Content);
				dlg.setTitleText(Title);
				
				if(Title.length() > 16)
					dlg.DisableLeftICon();
			}
			
			// An Unlock_OK with no known name closes the dialog immediately.
			if(LockNickNM.equals("") && NowMsg.equals("Unlock_OK"))
				dlg.dismiss();

			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener(){
				public void onClick(boolean NoParam)   		
				{  
					// Closing the dialog ends the activity and, when NFC is turned off, opens the
					// NFC settings screen.
					finish();					
					if (mAdapter != null) 
					{
						if (mAdapter.isEnabled() == false)
						{   
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{ 
								Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);    
								i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
						        startActivity(i);
							}
							else
							{
								Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
								i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
						        startActivity(i);
							}	
						}
					}	
				}
			}, false, 0);
			cursor.close(); 
         }
     } 
	 public void onNdefPushComplete(NfcEvent event)
	 { 		 
		// Records whether Bluetooth is on after the Beam push, then starts the server socket with
		// the same message handler.
		if (mBluetoothAdapter.isEnabled())  
			GlobalVar.BT_Enable=true;
		else
			GlobalVar.BT_Enable=false;
		
		MyApp.NowState=""; 		
		try {			
			ServerSocket.ServerSetting(mMsg);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}      	 	 
    @SuppressLint("NewApi")
	public NdefMessage createNdefMessage(NfcEvent event)
	 {
		// A new UUID is made for each push; the payload is the MAC address followed by the UUID,
		// which a receiving onNewIntent recognises by its 53-character layout.
		GlobalVar.uuid_str = UUID.randomUUID().toString();
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, 
				GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
				new byte[0],		  
				(MAC_addr+GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));		 
		Push_msg = new NdefMessage(new NdefRecord[] {
		record});		
		return Push_msg;   
	}  
	
	class MyHandler extends Handler 
    {  
		@Override
		public void handleMessage(Message msg) 
		{  
			switch (msg.what) 
			{ 
			 
				// Code 1 shows the current status and clears the state unless a firmware update is
				// running.
				case 1:
					ShowInfo(GlobalVar.ErrorStatus, false, DID_byte, false);	
					if(!MyApp.NowState.equals("StartFW"))
						MyApp.NowState="";  
					break;  
				case 2:
					String message = (String) msg.obj;
					if(message!=null && !message.equals(""))
					{
						// Code 2 takes the message string's bytes as the DID and marks a restart;
						// a null or empty message clears the DID.
						DID_byte = message.getBytes(); 
						MyApp.State_ReStart="true";
					}
					else
						DID_byte=null;
					ShowInfo(GlobalVar.ErrorStatus, false, DID_byte, false);	
					break; 
				// Code 3 closes the activity unless the IPA admin flow is running.
				case 3:  			
					if(!MyApp.NowState.equals("IPA_Admin_Start"))
					{	
						finish();
			        	MyApp.NowState="";
					}
					break;
				case 4:
					// Code 4 forces the Sync_Data status through the dialog sub-thread and adds
					// low-battery icons when MK_lowBattery is 1.
					GlobalVar.ErrorStatus="Sync_Data";
					ShowInfo(GlobalVar.ErrorStatus, false, DID_byte, true);
					if(GlobalVar.MK_lowBattery==1 && dlg != null)
					{
						dlg.setMessageICon(R.drawable.icon_low_battery);
						dlg.setGrantedICon(R.drawable.icon_granted,false);  
					}
					break; 
				// Codes 5 and 6 show the current status with the progress bar.
				case 5:
					ShowInfo(GlobalVar.ErrorStatus, true, DID_byte, false);
					break;
				case 6:				
					ShowInfo(GlobalVar.ErrorStatus, true, DID_byte, false);
					break;
				} 
			super.handleMessage(msg);
        }  
	}
	private Runnable timer_Pairing = new Runnable() 
	{
		public void run() 
	 	{	
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			// Starts MainActivity in a new task and clears the old task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
			startActivity(i);
	 	}
	};
}
