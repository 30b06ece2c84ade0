/*
 * Builds and advertises the NFC peer-to-peer share of a device key. On resume it reads the chosen
 * device's rows from the local SQLite tables and packs them, with an encrypted access code and
 * credential, into the shared GlobalVar.PreparePRC_TID buffer, then advertises this phone over
 * NFC. When an NDEF push completes, the socket server is started, and its results come back as
 * Handler messages that show a dialog or close the screen. The access-right screen can be opened
 * in between; its result is saved and the buffer is rebuilt. The static database handles are
 * opened in onResume and closed in onStop, so every buffer build must run between those two calls.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import blue_tooth_NFC.ServerSocket;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_ShowMsg;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

import ralroRio.nfc.AppSetupActivity;

@SuppressLint("NewApi") public class P2P_Activity extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
	
	/**
	 * Extra key for a serialized AccessData, used both in the launching intent and in the result
	 * returned from AccessRightActivity.
	 */
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	private NfcAdapter mAdapter;
	private static Infos mInfos;
	/**
	 * Shared by all instances; opened in onResume or onActivityResult and closed together in
	 * onStop.
	 */
	private static SQLiteDatabase R_db, W_db;
	private API_DBHelper helper;
	/**
	 * DID of the device being shared; when null or empty, Pass_PRC_TID_toClient builds nothing and
	 * reports success.
	 */
	private String get_DID_Str = "";
	
	private ImageView p2p_Image;
	private Button step1;
	
	private Handler mMsg;
	
	private NdefMessage Push_msg;
	
	/**
	 * Created lazily by MyHandler, reused for later messages and dismissed in onDestroy.
	 */
	private CustomDialog dlg;
	 private TextView tv_all_time;
	 private static AccessData GetAccess;
	 /**
	  * True from onCreate until the user opens the access-right screen; while true, each buffer
	  * build clears AccessRight.temp_AccessData after copying it, so the next build falls back to
	  * the standard access data.
	  */
	 private static boolean first_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Replaces the process-wide handler: the error is logged to log_monitor1.txt only when
		// WriteDebug is "true", then the screen closes and the process exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){    
		    @Override    
		    public void uncaughtException(Thread Thread, Throwable ex) {    
		        String msg = ex.toString();   
		        if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
                	 file_stream.writeText_continue("Info", "log_monitor1.txt",  "Uncatched Except- P2P_Activity," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n"+ msg, true);
		        }
		        P2P_Activity.this.finish();
		        System.exit(1);
		    }    
		});
        Intent i = getIntent();
        if(i!=null)
        	get_DID_Str= i.getStringExtra("DID");        
        // The DID is also published globally so other classes can read it.
        GlobalVar.DID_Get_Str = get_DID_Str;
        mMsg = new MyHandler(this);
		setContentView(R.layout.p2p_activity);
		((TextView) findViewById(R.id.titleText)).setText(R.string.UI_title_P2P);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = ((ImageButton)findViewById(R.id.leftMenuBtn));
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		
		// The back button is hidden, so leaving goes through onBackPressed.
		backBtn.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		p2p_Image = ((ImageView)findViewById(R.id.img_p2p));
		step1 = ((Button)findViewById(R.id.p2p_step1));
			step1.setTextColor(getResources().getColor(R.color.table_content_text_color));
		helper = new API_DBHelper(this);
		mInfos = Infos.singleton(this);
		try {
			// Only constructs the socket object; a failure here is ignored so the screen still
			// opens. The server itself is started in onNdefPushComplete.
			new ServerSocket(this);	
		} catch (Exception e) {
		}
		 ((LinearLayout)findViewById(R.id.llayout_access)).setVisibility(LinearLayout.VISIBLE);
		 findViewById(R.id.llayout_access).setOnClickListener(new View.OnClickListener() {

			    @Override
				public void onClick(View v) {
				 onAccessRight();
			    }
			});
		// Initial access rights from the launching intent; null when the extra is absent.
		GetAccess = (AccessData) getIntent().getSerializableExtra(
				P2P_Activity.ACCESS_DATA_TOKEN);
		 new AccessRight(P2P_Activity.this);
		 // Every new share starts from the standard access data, because Pass_PRC_TID_toClient
		 // replaces a null value with AccessRight.Std_AccessData.
		 AccessRight.temp_AccessData = null;
		 first_time = true;
	}
    View.OnClickListener onBackClick = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			P2P_Activity.this.finish();
		}	
    };
	
	public void onPause(){
		try{
			super.onPause();
			// Any exception from these calls is ignored.
			mAdapter.disableForegroundDispatch(this);
		} catch(Exception e){}
	}

    @SuppressLint("NewApi") public void onResume(){
		super.onResume();
		// The restart flag is acted on once: the activity is recreated and the flag cleared.
		if(MyApp.State_ReStart!=null && MyApp.State_ReStart.equals("true")){
			recreate();
			MyApp.State_ReStart = ""; 
		}
        MyApp.NowState = "PRC_Push";
        // Because ErrorStatus is cleared here, the NFC_Disabled guard below always passes, so the
        // setup screen opens on every resume while NFC is off.
        GlobalVar.ErrorStatus = "";
		onStep1(null);
		MyApp.NowPage = "P2P_Activity";
		if(MyApp.mAdapter != null && !MyApp.mAdapter.isEnabled() && !GlobalVar.ErrorStatus.equals("NFC_Disabled")){
			GlobalVar.ErrorStatus = "NFC_Disabled";
			Intent i = new Intent(this, AppSetupActivity.class);
			startActivity(i); 
		}
		if(helper==null)
			helper = new API_DBHelper(this); 
		// Reopens the handles only if they were never opened or were closed by onStop.
		if(W_db == null || (W_db != null && !W_db.isOpen())){
			W_db = helper.getWritableDatabase();
			R_db = helper.getReadableDatabase();
		}
		
		try {
			// A false result means no tbPRC_TID row exists for this DID, so the error state is set
			// and the screen closes. A thrown exception is only printed and leaves the screen
			// open.
			if(Pass_PRC_TID_toClient() == false){
				GlobalVar.ErrorStatus = "NO_TID";
				MyApp.NowState = "NO_TID";
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// NFC advertising is set up only once a MAC address is known. A foreground push of a text
		// record holding that MAC is enabled, alongside the callbacks implemented below.
		if(AppSetupActivity.MAC_addr!=null){
		NfcAdapter.getDefaultAdapter(this);
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
		mAdapter.setNdefPushMessageCallback(this, this);
		mAdapter.setOnNdefPushCompleteCallback(this, this);					
		
		NdefMessage message = new NdefMessage(new NdefRecord[] {
		            AppSetupActivity.newTextRecord(AppSetupActivity.MAC_addr)});
		mAdapter.enableForegroundNdefPush(this, message);
		
		
		// While in the foreground, NDEF intents of any MIME type and NfcF tags are routed to
		// AppSetupActivity.mPendingIntent instead of other apps.
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try{ ndef.addDataType("*/*"); }
        	catch (Exception e) {
        		throw new RuntimeException("fail", e);
        	}
        IntentFilter[] mFilters = new IntentFilter[] {ndef,};
     	String[][] mTechLists = new String[][] { new String[] { NfcF.class.getName() } };
     	mAdapter.enableForegroundDispatch(this,AppSetupActivity.mPendingIntent, mFilters, mTechLists);
		}
     	
	}
    @Override
    public void onBackPressed(){
    	finish(); 
    }
    
	public void onStop(){
	super.onStop();
	// Both handles are closed only when both are set; onResume reopens them.
	if(R_db!=null && W_db!=null){
		R_db.close();
		W_db.close();
	}
	}
	public void onDestroy(){
		if(dlg!=null && dlg.isShowing()){
			dlg.dismiss();
			dlg = null; 
		}
		super.onDestroy();
		// Cleared so that the next session's push completion starts the server again.
		MyApp.InP2P = false;
	}
	@SuppressLint("NewApi") @Override
	public void onNdefPushComplete(NfcEvent arg0) {
        MyApp.NowState = "";
	    	try {
				// InP2P ensures the server is started once per session even if several pushes
				// complete.
				if(MyApp.InP2P == false){
				ServerSocket.ServerSetting(mMsg);
				MyApp.InP2P = true;
				}
	    	} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	}
	   private static final Charset US_ASCII = Charset.forName("US-ASCII");
	    
	    @SuppressLint("NewApi") @Override
	    public NdefMessage createNdefMessage(NfcEvent arg0) {
	    	
			GlobalVar.MimeType = "melrato/odin";
			// A new UUID is generated for every push and kept in GlobalVar together with the MIME
			// type.
			GlobalVar.uuid_str = UUID.randomUUID().toString();
	    	// The payload is the ASCII MAC address followed directly by the UUID, with no
	    	// separator, and the record ID is empty.
	    	NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType.getBytes(US_ASCII),	
	    			new byte[0], (AppSetupActivity.MAC_addr+GlobalVar.uuid_str).getBytes(US_ASCII));
	    	Push_msg = new NdefMessage(new NdefRecord[] { record });
	    	
	    	return Push_msg;
	    }
    
    /**
     * Restarts the frame animation on each resume; the view argument is unused, so null is
     * accepted.
     */
    public void onStep1(View v){
		p2p_Image.setBackgroundResource(R.anim.anim_p2p);
		AnimationDrawable frameAnimation = (AnimationDrawable) p2p_Image.getBackground();
		frameAnimation.start();
	}
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 tv_all_time = ((TextView) findViewById(R.id.tv_all_time));
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
		switch (requestCode) {
		case 0:
			// Request code 0 comes from onAccessRight. The returned rights are saved, and the
			// label is picked by comparing temp_AccessData with the standard pattern, then with
			// the fixed once_access pattern, and otherwise shows by-period.
			GetAccess = (AccessData) data.getExtras().getSerializable(
					P2P_Activity.ACCESS_DATA_TOKEN);
			byte[] once_access = new byte[16];
			once_access[1] = 1;
			once_access[5] = 1;
			once_access[12] = -112;
			once_access[13] = 25;
			try {
				// Opens fresh handles because onStop may have closed the shared ones while the
				// access-right screen was in front.
				helper = API_DBHelper.getInstance(this);
				W_db = helper.getWritableDatabase();
				R_db = helper.getReadableDatabase();
				AccessRight.SaveAccessRight(GetAccess, "", "", "", W_db);
				if(AccessRight.temp_AccessData==null)
					AccessRight.temp_AccessData=AccessRight.Std_AccessData;
				if (Arrays.equals(AccessRight.temp_AccessData,
						AccessRight.Std_AccessData))
					tv_all_time.setText(R.string.all_time);
				else if (Arrays.equals(AccessRight.temp_AccessData, once_access))
					tv_all_time.setText(R.string.one_time);
				else 
					tv_all_time.setText(R.string.by_period);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Rebuilds the payload so the buffer carries the newly chosen rights; the return
				// value is ignored here.
				Pass_PRC_TID_toClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
			case 110:
				// On RESULT_OK, the return_home flag is passed to this screen's caller and the
				// screen closes.
				if (resultCode == Activity.RESULT_OK) {
					Intent result = new Intent();
					result.putExtra("return_home", true);
					setResult(Activity.RESULT_OK, result);
					finish();
				}
			break;
		}
		}
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{
		private Context mContext;
		public MyHandler(Context c){
			mContext = c; 
		}
		@Override
		 public void handleMessage(Message msg) {
			if(dlg==null){
				dlg = new CustomDialog(mContext);
			}
	        switch(msg.what){
	        case 1:
				API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, P2P_Activity.this, W_db, false, null, dlg);
	        	break;
	        case 2:
	        	String message = (String)msg.obj;
	        	// A null payload replaces the DID with 32 '0' characters; a non-null payload
	        	// leaves it unchanged. Either way the screen closes with state ShowP2P_Msg.
	        	if(message!=null){
	        	}else
	        		get_DID_Str = "00000000000000000000000000000000";
				MyApp.NowState = "ShowP2P_Msg";
				finish();
	        	break;
	        case 3:
				API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, P2P_Activity.this, W_db, true, null, dlg);
	        }
	        super.handleMessage(msg);
		}
	}
	/**
	 * Fills PreparePRC_TID with the layout: bytes 0-47 are three 16-byte tbPRC_TID blobs; 48 is
	 * one byte of the fourth blob; 49 is EndByte; then come a length-prefixed device string,
	 * another length-prefixed string, the FID, a length-prefixed 16-byte admin name, a 4-byte
	 * rolling value, the encrypted access code, the plain access data, CommSN, the FID again,
	 * EndCode, and, for protocol 5 or higher, a 48-byte credential.
	 */
	private boolean Pass_PRC_TID_toClient() throws Exception{
		byte[] EndByte = new byte[1];
		EndByte[0]=(byte) 0xFF;
		
		byte[] EndCode = new byte[16]; 
		EndCode[0] = (byte) 0x01;
		EndCode[1] = (byte) 0xFF;
		EndCode[2] = (byte) 0x02;
		EndCode[3] = (byte) 0xFF;
		EndCode[4] = (byte) 0x01;
		EndCode[5] = (byte) 0xFF;
		EndCode[6] = (byte) 0x02;
		EndCode[7] = (byte) 0xFF;
		EndCode[8] = (byte) 0x01;
		EndCode[9] = (byte) 0xFF;
		EndCode[10] = (byte) 0x02;
		EndCode[11] = (byte) 0xFF;
		EndCode[12] = (byte) 0x01;
		EndCode[13] = (byte) 0xFF;
		EndCode[14] = (byte) 0x02;
		EndCode[15] = (byte) 0xFF;
		int DN_len=0, DIN_len=0;
		int AdminNM_len;
		GlobalVar.MimeType = "";
		// Device columns are read by position from SELECT *, so the tbDeviceList column order
		// fixes the meaning of indices 1, 2, 3, 7, 8 and 37.
		if(get_DID_Str!=null && !"".equals(get_DID_Str)){
		Cursor Device_cursor = R_db.rawQuery(
				"SELECT * FROM tbDeviceList where DID_Str=? ",
				new String[] { get_DID_Str });
		Device_cursor.moveToFirst();
			// The admin name always takes 16 bytes; the copy loop below needs the result of
			// String_Byte.GetString to encode to at least 16 bytes.
			AdminNM_len = 16;
			String AdminNM = Device_cursor.getString(3);
		if(Device_cursor.getCount() > 0) {
				// Lengths are byte counts in the default charset, each stored in a single byte, so
				// only lengths up to 255 survive the cast.
				DN_len = Device_cursor.getString(1).getBytes().length;
				DIN_len = Device_cursor.getString(2).getBytes().length;
				AdminNM=String_Byte.GetString(AdminNM, 16);
		}
			
		Cursor PRC_cursor = R_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? ", new String[]{get_DID_Str});
			PRC_cursor.moveToFirst();
			// The FID is blob column 1 of the first tbSecurity row; an empty table leaves FID
			// empty.
			Cursor Security_cursor = R_db.rawQuery("SELECT * FROM tbSecurity", null);
			Security_cursor.moveToFirst();
			byte[] FID = new byte[0];
			if(Security_cursor.getCount()!=0)
			FID = Security_cursor.getBlob(1);
			if(PRC_cursor.getCount()>0){
			// Example: with 16-byte blobs 1 to 3, a 1-byte fourth blob and a 16-byte FID, totalLen
			// is 205+DN_len+DIN_len. This matches the end of the credential at
			// 141+DN_len+DIN_len+16+48.
			int totalLen = PRC_cursor.getBlob(1).length+PRC_cursor.getBlob(2).length+PRC_cursor.getBlob(3).length+PRC_cursor.getBlob(4).length+Security_cursor.getBlob(1).length+16+16 + 4 + DN_len + DIN_len + AdminNM_len +4+16+4+16+48;
			
			GlobalVar.PreparePRC_TID = new byte[totalLen];
			for (int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i] = PRC_cursor.getBlob(1)[i];			//Random_1
			for (int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i+16] = PRC_cursor.getBlob(2)[i];		//E_Pairing_RandomNo(S2)
			for (int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i+32] = PRC_cursor.getBlob(3)[i];		//E_Pairing_TID
			
			GlobalVar.PreparePRC_TID[48] = PRC_cursor.getBlob(4)[0];
	
		// Byte 49 separates the fixed header from the variable-length strings that start at 50.
		GlobalVar.PreparePRC_TID[49] = EndByte[0];
			GlobalVar.PreparePRC_TID[50] = (byte)DN_len;
		for (int i=0; i<DN_len; i++)
				GlobalVar.PreparePRC_TID[i+51] = Device_cursor.getString(1).getBytes()[i];
			GlobalVar.PreparePRC_TID[DN_len+51] = (byte)DIN_len;
			for (int i=0; i<DIN_len; i++)
				GlobalVar.PreparePRC_TID[i+52+DN_len] = Device_cursor.getString(2).getBytes()[i];
		for (int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i+52+DN_len+DIN_len] = FID[i];
			GlobalVar.PreparePRC_TID[DN_len+68+DIN_len] = (byte)AdminNM_len;
		
			Device_cursor.getString(3);
			Device_cursor.getString(3).getBytes();
		for (int i=0; i<AdminNM_len; i++)
				GlobalVar.PreparePRC_TID[i+69+DN_len+DIN_len] = AdminNM.getBytes()[i];
		// The rolling value is column 37 as an int, converted to 4 bytes by
		// String_Byte.IntToBytes.
		int rolling = Device_cursor.getInt(37);
		byte[] rolling_byte = String_Byte.IntToBytes(rolling);
			for (int i =0 ;i <4; i++)
				GlobalVar.PreparePRC_TID[i+69+DN_len+DIN_len+AdminNM_len] = rolling_byte[i];
		
		/*Encrypt Credential data*/
			byte[] RandomKey =  Device_cursor.getBlob(7);
			String FID_Str = String_Byte.bytArrayToHex(FID);
			API_MimeTypeParse.CheckSimFlag(get_DID_Str, FID_Str, W_db);
			// A 16-byte value derived from GlobalVar.simNum and the device's column-7 blob is
			// passed with the column-8 blob to AES_Decrypt. The result, AdminKey, is used for
			// every encryption below.
			byte[] Pair_RandomSimNO = Call_SSL.GetSID(GlobalVar.simNum, RandomKey);
			Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO, 16);
			byte[] AdminKey = Device_cursor.getBlob(8);
			AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, AdminKey);
			
			byte[] AccessRight_Pad = new byte[16];
			
			if(AccessRight.temp_AccessData==null){
				AccessRight.temp_AccessData=AccessRight.Std_AccessData;
			}
			for(int i=0; i<16; i++){
				AccessRight_Pad[i]=AccessRight.temp_AccessData[i];
			}

			// Only while first_time is true: the shared access data is cleared, so a later build
			// without a visit to the access-right screen uses the standard data again.
			if(first_time)
				AccessRight.temp_AccessData = null;
			
			// Only the first 16 bytes of the encrypted access data are kept.
			byte[] AccessCode = AESencrypt.AES_encrypt(AccessRight_Pad, AdminKey);
			AccessCode = Arrays.copyOf(AccessCode, 16);
			
			for(int i=0; i<16; i++){
				// The offset 73+DN_len+DIN_len+AdminNM_len starts the tail: +0 access code, +16
				// plain access data, +32 CommSN, +36 FID, +52 EndCode.
				GlobalVar.PreparePRC_TID[i+3+70+DN_len+DIN_len+AdminNM_len] = AccessCode[i];
			}
			
			for(int i=0; i<16; i++){
				GlobalVar.PreparePRC_TID[i+3+70+DN_len+DIN_len+AdminNM_len+16] = AccessRight_Pad[i];
			}
			/*for log*/
			String AccessCode_Str = String_Byte.bytArrayToHex_Split(AccessCode);
			// The hex of the encrypted access code is appended to TID.txt on every build, with no
			// WriteDebug check.
			file_stream.writeText_continue("Info", "TID.txt",  "EnAccessRight: " +AccessCode_Str +"\n", true);
	
		// CommSN is getCommSN+1; the same increment is computed again and stored in
		// tbDeviceList.CommSeq_SN, so each successful build advances the stored counter.
		byte[] CommSN_byte = String_Byte.IntToBytes(mInfos.getCommSN(get_DID_Str) + 1); 
		for(int i=0; i<4; i++)
				GlobalVar.PreparePRC_TID[i+3+70+DN_len+DIN_len+AdminNM_len+32] = CommSN_byte[i];
			int Now_CommSN = mInfos.getCommSN(get_DID_Str)+1;
			ContentValues data_client = new ContentValues();
			data_client.put("CommSeq_SN", Now_CommSN);
			W_db.update("tbDeviceList", data_client, "DID_Str= ? ",new String[]{get_DID_Str});

			
		for(int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i+3+70+DN_len+DIN_len+AdminNM_len+32+4] = FID[i];
			// The result of CheckSimFlag decides whether the EndCode block is written; otherwise
			// those 16 bytes keep their initial zero value.
			if(API_MimeTypeParse.CheckSimFlag(get_DID_Str, FID_Str, W_db)){
		for (int i=0; i<16; i++)
				GlobalVar.PreparePRC_TID[i+3+70+DN_len+DIN_len+AdminNM_len+32+4+16] = EndCode[i];
			}
			
			//check MIME type
			Cursor cursor_device = W_db.rawQuery("SELECT MimeType FROM tbDeviceList where DID_Str=?",new String[]{get_DID_Str});
			// The device's stored MIME type is parsed before GlobalVar.DeviceProtocol is tested.
			cursor_device.moveToFirst();
			if(cursor_device.getCount()>0){
						API_MimeTypeParse.ParseMimeType(cursor_device.getString(0), this);
					}
			cursor_device.close();
			// The credential goes at 141+DN_len+DIN_len+AdminNM_len, right after the EndCode
			// block. Bytes 16-47 are then replaced by the encrypted TID with a fresh random value
			// and by that random value itself.
			if(GlobalVar.DeviceProtocol >= 5){
				/***TID key is decrypted with the admin key***/
				byte[] S_TID_Key = PRC_cursor.getBlob(2);													//RandomTID->S(2) 
				byte[] TID_Key = NDKactivity.CallAesDecrypt(AdminKey, S_TID_Key);								//RandomTID
				byte[] Credential = CredentialData(AccessRight_Pad, TID_Key, null, get_DID_Str, mInfos);
				Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
				Credential = Arrays.copyOf(Credential, 48);
				for(int i=0; i<48; i++)
					GlobalVar.PreparePRC_TID[i+DN_len+DIN_len+AdminNM_len+141] = Credential[i];
				SecureRandom sr = new SecureRandom();
				byte[]PRC_Random = new byte[16];
				sr.nextBytes(PRC_Random);
				byte[] TID_S2 = AESencrypt.AES_encrypt(TID_Key, PRC_Random);									// S(2)=RandomTID+PRC_Random)
				for(int i=0; i<16; i++)
					GlobalVar.PreparePRC_TID[i+16] = TID_S2[i];															
				for(int i=0; i<16; i++)
					GlobalVar.PreparePRC_TID[i+32] = PRC_Random[i];
			}
			Device_cursor.close();
			PRC_cursor.close();
			Security_cursor.close();
			return true;
			}else{
			return false;
			}
		}else{
			// With no DID, nothing is built and the call still counts as success.
			return true;
		}
	}

	/**
	 * Clearing first_time keeps the rights chosen on the next screen in use for later builds. The
	 * current rights are sent only when set, and the result returns to onActivityResult with
	 * request code 0.
	 */
	public void onAccessRight() {
		// go to AccessRightActivity
		Intent i;
		AccessData data=null;
		first_time = false;
		if(AccessRight.temp_AccessData!=null)
			data = AccessRight.ToAccessData(AccessRight.temp_AccessData);
		i = new Intent(this, AccessRightActivity.class);
		if(AccessRight.temp_AccessData!=null)
			i.putExtra("ACCESS_DATA", data);
		i.putExtra("access_mode", MyApp.ACCESS_RIGHT_P2P);
		startActivityForResult(i, 0);
	}

	/**
	 * Returns a 48-byte block: bytes 0-3 CommSN as Infos reports it now, 4-19 AccessCode, 20-35
	 * TID_Key or FID when TID_Key is null, 36-37 the first two CRC bytes over bytes 0-35, and
	 * 38-47 zero.
	 */
	public static byte[] CredentialData(byte[] AccessCode, byte[] TID_Key, byte[] FID, String DID_Str, Infos mInfos){
		byte[] CredentialData = new byte[48];
		int CommSN = mInfos.getCommSN(DID_Str);		
		byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
		//CommSN
			for(int i=0; i<4; i++)
				CredentialData[i] = CommSN_byte[i];
		
		try {
			mInfos.getDID_FID_Key(DID_Str);
		} catch (Exception  e) {
			e.printStackTrace();
		}
		
		for(int i=0; i<16; i++)
			CredentialData[i+4] = AccessCode[i];
		
		if(TID_Key != null)
			for(int i=0; i<16; i++)
				CredentialData[i+20] = TID_Key[i];
		else
			for(int i=0; i<16; i++)
				CredentialData[i+20] = FID[i];
		
		// CombineCode repeats the first 36 bytes of the block, so the CRC covers exactly what
		// precedes it.
		byte[] CombineCode = new byte[36];									//CombineCode = CommSN + AccessCode + RandomTID
		for(int i=0; i<4; i++)
			CombineCode[i] = CommSN_byte[i];
		for(int i=0; i<16; i++)
			CombineCode[i+4] = AccessCode[i];
		if(TID_Key != null)
			for(int i=0; i<16; i++)
				CombineCode[i+20] = TID_Key[i];
		else
			for(int i=0; i<16; i++)
				CombineCode[i+20] = FID[i];
		byte[] CRC_Code = NDKactivity.CallCRC(CombineCode);
		byte[] Padding = new byte[1];
		Padding[0] = 0x00;
			for(int i=0; i<2; i++)
				CredentialData[i+36] = CRC_Code[i];
			for(int i=0; i<10; i++)
				CredentialData[i+38] = Padding[0];
		return CredentialData;
	}
	
	/**
	 * Builds the same 48-byte layout as CredentialData, but takes the 16-byte TID from the
	 * client's stored temp_Credential instead of a parameter.
	 */
	public static byte[] TID_Credential(byte[] AccessCode, String DID_Str, String FID_Str, Infos mInfos, SQLiteDatabase W_db){
		byte[] CredentialData = new byte[48];
		int CommSN = mInfos.getCommSN(DID_Str);		
		byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
		byte[] TID_Key = null;
		//CommSN
			for(int i=0; i<4; i++)
				CredentialData[i] = CommSN_byte[i];
			byte[] DID_FID_Key = null;
		try {
			DID_FID_Key = mInfos.getDID_FID_Key(DID_Str);
		} catch (Exception  e) {
			e.printStackTrace();
		}
		TID_Key = new byte[16];
		// The stored credential is decrypted with the DID/FID key, and bytes 20-35 (the TID slot
		// in the 48-byte layout) are copied. With no matching row or a null blob, the TID stays as
		// allocated.
		Cursor cursor = W_db.rawQuery("SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{DID_Str,FID_Str});
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			if(cursor.getBlob(0)==null){
			}else{
				byte[] Temp_data = cursor.getBlob(0);
				Temp_data = NDKactivity.CallAesDecrypt(DID_FID_Key, Temp_data);
				for(int i=0; i<16; i++){
					TID_Key[i] = Temp_data[i+20];
				}
					
			}
			
		}
		cursor.close();
		
		for(int i=0; i<16; i++)
			CredentialData[i+4] =AccessCode[i];
		
		for(int i=0; i<16; i++)
			CredentialData[i+20] = TID_Key[i];

		
		byte[] CombineCode = new byte[36];
		for(int i=0; i<4; i++)
			CombineCode[i] = CommSN_byte[i];
		for(int i=0; i<16; i++)
			CombineCode[i+4] = AccessCode[i];
		for(int i=0; i<16; i++)
			CombineCode[i+20] = TID_Key[i];
		// The CRC covers CommSN, AccessCode and TID, as in CredentialData, with the same two-byte
		// placement and zero padding.
		byte[] CRC_Code = NDKactivity.CallCRC(CombineCode);
		byte[] Padding = new byte[1];
		Padding[0] = 0x00;
			for(int i=0; i<2; i++)
				CredentialData[i+36] = CRC_Code[i];
			for(int i=0; i<10; i++)
				CredentialData[i+38] = Padding[0];
		return CredentialData;
	}
}
