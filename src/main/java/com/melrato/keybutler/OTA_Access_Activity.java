/*
 * Lets the user choose an access right for one device, then packages that device's credential data
 * for delivery to a client through MessageActivity. onCreate reads the DID and starts from the
 * standard 16-byte access right. onResume opens AccessRightActivity only when a row with this DID
 * and an empty FID exists in tbPRC_TID. Otherwise it sets the NO_TID state and finishes. When a
 * choice comes back, onActivityResult saves it, shows its label and calls PassParameter, which
 * encrypts the credential, bumps the communication serial and starts MessageActivity. Both
 * children use request code 0 and share mode_act, GetAcce_byte and the static W_db handle.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.ota.activity.MessageActivity;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.API_OTA_Prepare;
import nfc.ota.OTA_RSA_Handle;

@SuppressLint("NewApi")
public class OTA_Access_Activity extends Activity {

	private TextView  tv_all_time;
	/**
	 * BACK_PRESSED value from the last child result. It starts as an empty string rather than
	 * null, so the first onResume opens the access-right picker.
	 */
	private String mode_act; 
	private API_DBHelper helper;
	/**
	 * Shared handle that onResume opens and then closes, so PassParameter and onActivityResult
	 * reopen it before use.
	 */
	private static  SQLiteDatabase W_db;
	private Infos mInfos;
	/**
	 * Readable summary of the saved access right, sent to MessageActivity as the "AccessRight"
	 * extra.
	 */
	private String Access_ReturnStr = "";
	private String get_DID_Str = "";

	private static AccessData GetAccess;
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	private Serializable pubInfo;
	/**
	 * Current 16-byte access right. It starts as the standard value and is replaced by the bytes
	 * that SaveAccessRight returns.
	 */
	byte[] GetAcce_byte = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any uncaught exception on any thread is logged with a timestamp when WriteDebug is
		// "true", then the activity is finished and the process exits.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) {
					file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- P2P_Activity," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);					 
				} 
				OTA_Access_Activity.this.finish();
				System.exit(1);
			}
		});
		Intent i = getIntent();
		if (i != null) {
			get_DID_Str = i.getStringExtra("DID");
		}
		setContentView(R.layout.ota_access_activity);
		((TextView) findViewById(R.id.titleText)).setText(R.string.UI_OTA_access_2);

		findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

		ImageButton NextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
		NextBtn.setImageResource(R.drawable.icon_next);
		NextBtn.setOnClickListener(onNextClick);

		helper = new API_DBHelper(this);        
		mInfos=Infos.singleton(this);

		LinearLayout llayout_access = (LinearLayout)findViewById(R.id.llayout_access);
		llayout_access.setVisibility(View.VISIBLE);
		//設定代表監聽對象的物件
		findViewById(R.id.llayout_access).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccessRight();
			}
		});

		GetAccess = (AccessData) getIntent().getSerializableExtra("ACCESS_DATA_TOKEN");
		AccessRight GetAR = new AccessRight(this);
		GetAcce_byte = GetAR.Std_AccessData;
		mode_act="";
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		W_db = helper.getWritableDatabase();		//取得資料庫物件
		String selectQuery = "SELECT * FROM tbPRC_TID where DID_Str=? and FID_Str = ? ";
		// FID_Str is bound to the empty string, so only TID rows for this DID whose FID is empty
		// count.
		Cursor PRC_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str,""});
		try {
			if (PRC_cursor.getCount()==0) {                  	            
				GlobalVar.ErrorStatus="NO_TID";
				MyApp.NowState="NO_TID";
				finish();

			}else if(mode_act!=null){
				// No picker is opened here after returning from MessageActivity, because
				// onActivityResult already reopened it in that case. A null mode_act (no
				// BACK_PRESSED extra) opens nothing either.
				if(!mode_act.equals(MessageActivity.TAG)) {
					onAccessRight();
				}

			}
			PRC_cursor.close();
		} catch (Exception e) {
			e.printStackTrace(); 
		} finally { 
			PRC_cursor.close();     	 
		}
		W_db.close();
	}

	public void onStop() {
		super.onStop();
		// Resets to the standard right whenever the activity leaves the screen. A picker reopened
		// after MessageActivity therefore starts from the default rather than the last choice.
		GetAcce_byte = AccessRight.Std_AccessData;
	}

	public void onDestroy() {
		super.onDestroy();
		if (W_db!=null)
			W_db.close();
	}

	/**
	 * Reads the account, public key, client name and public info from the launching intent, builds
	 * encrypted and plain credential data, and starts MessageActivity.
	 */
	public void PassParameter(byte[] Access_byte) {   
		String Account="";
		String FID_Str="";
		String ClientNM = "";

		byte[] byte_PubKey =null;  
		PublicKey PubKey = null;

		Intent in = getIntent();
		if (in!=null) {
			Account = in.getStringExtra("email_mode");
			byte_PubKey = in.getByteArrayExtra("PublicKey");
			ClientNM = in.getStringExtra("ClientNM");
			pubInfo = in.getSerializableExtra("AccountPublicInfo");

		}

		try {
			// If the key bytes are missing or cannot be converted, the trace is printed and PubKey
			// stays null.
			PubKey=RSA_Encrypt.ConvertPublicKeyToKey(byte_PubKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] UnGetTID_Data=null;
		byte[] GetTID_Data=null;

		try {            	

			helper = API_DBHelper.getInstance(this);
			if (!W_db.isOpen()) {W_db = helper.getWritableDatabase();} 

			UnGetTID_Data= API_OTA_Prepare.Pass_OTA_TID_toClient(get_DID_Str,W_db , mInfos,this);
			// The whole TID payload is RSA-encrypted with the client's public key, possibly in
			// several blocks, which are then joined into one array.
			GetTID_Data=OTA_RSA_Handle.CombineMutiple(OTA_RSA_Handle.MultiRSA_Encrypt(UnGetTID_Data, PubKey));
			// SN is read before the array is replaced, so the payload must hold at least 49 bytes.
			// A shorter one throws, and the catch returns without starting MessageActivity.
			byte SN = UnGetTID_Data[48];
			// DID (16 bytes), SN, then the access right (16 bytes)
			UnGetTID_Data=new byte[33];
			byte[] DID = String_Byte.HextoByteArray(get_DID_Str);
			// The DID hex must decode to at least 16 bytes. The 33-byte result is laid out as
			// indices 0–15 DID, 16 SN and 17–32 access right.
			for (int i = 0; i < 16; i++) {
				UnGetTID_Data[i] =  DID[i];		
			} 
			for (int i = 0; i < 16; i++) {
				UnGetTID_Data[i +17] = GetAcce_byte[i];		
			}
			UnGetTID_Data[16] =SN;


		} catch (Exception e) {e.printStackTrace(); return;}
		// The number from this call is stored as CommSeq_SN for the row matching this DID and
		// account (not one whose deletion is pending: it keeps the delete's number), and is also
		// passed on as CommSN.
		int OTA_CommSN=mInfos.getAddCommSN(get_DID_Str, +1);
		ContentValues data_client = new ContentValues();
		data_client.put("CommSeq_SN", OTA_CommSN);	        		
		W_db.update("tbClientList", data_client, "DID_Str= ? and Email= ? and ifnull(ClientStatus,'')<>'E'", new String[] {get_DID_Str,Account});
		W_db.close();


		// The device's MIME type is forwarded as the "ProtocolVer" extra.
		String MimeType=mInfos.getMimeType(get_DID_Str);
		Intent i = new Intent(this, MessageActivity.class);
		i.putExtra("DID", get_DID_Str); 
		i.putExtra("Account",Account);			
		i.putExtra("PublicKey",byte_PubKey);
		i.putExtra("CredentialData", GetTID_Data);
		i.putExtra("ProtocolVer", MimeType);
		i.putExtra("UnCredentialData", UnGetTID_Data);
		i.putExtra("AccessRight", Access_ReturnStr);
		i.putExtra("CommSN", OTA_CommSN);
		i.putExtra("FID_Str", FID_Str);
		i.putExtra("ClientNM", ClientNM);
		i.putExtra("access_mode",MyApp.ACCESS_RIGHT_OTA_Add);
		i.putExtra("AccountPublicInfo", pubInfo);

		// Uses request code 0, the same as the picker, so onActivityResult case 0 handles both and
		// tells them apart by BACK_PRESSED.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		tv_all_time=(TextView) findViewById(R.id.tv_all_time);
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no intent, for example a plain back press, changes nothing.
		if (data==null) return; 
		switch (requestCode) {
		case 0:

			//判斷按下哪個按鈕
			try{
				// A missing extras bundle throws here, and the empty catch skips the back
				// handling.
				mode_act=data.getExtras().getString("BACK_PRESSED");

				if (mode_act!=null){

					// Back from the picker ends this flow, while back from MessageActivity reopens
					// the picker.
					if (mode_act.equals(AccessRightActivity.TAG)) 
						finish();
					else if (mode_act.equals(MessageActivity.TAG)) 
						onAccessRight();
				}
			}catch (Exception e) {
			}

			GetAccess = (AccessData) data.getExtras().getSerializable("ACCESS_DATA_TOKEN");
			// Reference pattern: 16 bytes, all zero except the four set below. A saved right equal
			// to it is labelled one-time.
			byte[] once_access=new byte[16];
			once_access[1]=0x01;
			once_access[5]=0x01;
			once_access[12]=(byte) 0x90;
			once_access[13]=0x19 ;

			if (GetAccess!=null) {

				try {
					helper = API_DBHelper.getInstance(this); 
					if (!W_db.isOpen()) {
						W_db = helper.getWritableDatabase();
					}
					// The MODE entry of the decoded map is passed to SaveAccessRight as a string,
					// and SaveAccessRight returns the stored 16-byte form.
					Mode mode = (Mode) new AccessDataDecoder().decode(GetAccess).get("MODE");
					//convert getaccess to get access_byte
					GetAcce_byte = AccessRight.SaveAccessRight(GetAccess,"","",mode.toString(), W_db);
					W_db.close();
					//判斷一次性存取權還是永久性存取權

					if (Arrays.equals(GetAcce_byte, AccessRight.Std_AccessData)){  
						tv_all_time.setText(R.string.all_time);
					}else if (Arrays.equals(GetAcce_byte, once_access)){
						tv_all_time.setText(R.string.one_time);
					}else{
						tv_all_time.setText(R.string.by_period);}
				} catch (Exception e) {
					// On any failure while saving, the database is closed and the method returns,
					// so no MessageActivity is started.
					e.printStackTrace();
					if (W_db != null)
						W_db.close();
					return;
				}
				new AccessData();
				// The summary is built from the saved bytes rather than the returned AccessData,
				// so it matches what was stored.
				AccessData tempAccess = AccessRight.ToAccessData(GetAcce_byte);
				SummaryMaker GetAccessStr = new SummaryMaker(this,tempAccess);
				Access_ReturnStr = GetAccessStr.make();
				PassParameter(GetAcce_byte); 
			}
			break; 
		case 110:
			// On RESULT_OK for request 110, the return_home flag is passed up and the activity
			// finishes.
			if (resultCode == Activity.RESULT_OK) {
				Intent result = new Intent();
				result.putExtra("return_home", true);
				setResult(RESULT_OK, result);
				finish();

			}
		}
	}  

	//Next Button
	View.OnClickListener onNextClick = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	/**
	 * Opens the picker, preloaded with the current bytes converted to AccessData when they are
	 * non-null, in OTA-add mode under request code 0.
	 */
	public void onAccessRight(){
		AccessData data = null;

		if (GetAcce_byte != null) {
			data = AccessRight.ToAccessData(GetAcce_byte);
		}
		Intent i = new Intent(this, AccessRightActivity.class);

		if (GetAcce_byte != null) {
			i.putExtra("ACCESS_DATA", data);
		}
		i.putExtra("access_mode", MyApp.ACCESS_RIGHT_OTA_Add);
		startActivityForResult(i, 0); 
	}
}
