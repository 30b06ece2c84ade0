/*
 * Acts as the home menu of the app. onCreate installs a process-wide crash handler and loads the
 * layout unless GlobalVar.EnableGate is "T". onResume opens the shared static database, routes to
 * setup, pairing or list screens based on flags in MyApp and GlobalVar, then calls Setting.
 * Setting reloads the layout and enables or dims each menu tile from row counts in tbDeviceList,
 * tbClientList and the Infos event store, and adds count badges. Click handlers launch other
 * activities, mostly OnlyListData with an input_mode extra, and a receiver registered in onResume
 * and removed in onPause rebuilds the menu on request.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.melrato.keybutler.ota.activity.EventListActivity;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.file_stream;
import nfc.ota.ChooseClient_Activity;

import ralroRio.nfc.AppSetupActivity;

/**
 * Also serves the NFC push callbacks. The fields W_db, dlg, mBluetoothAdapter and FW_Qty are
 * static, so they outlive this instance and are shared by any later instance.
 */
@SuppressLint({ "NewApi" })
public class MainActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback,  NfcAdapter.OnNdefPushCompleteCallback {

	// Tile containers whose clickability Setting switches on every rebuild.
	private RelativeLayout RL_IPA, RL_P2P, RL_edit_user, RL_edit_lock, RL_Event,
			RL_OTA, RL_logs, RL_More;
	// Tile labels; Setting uses text alpha 100 for a dimmed tile and 255 for an active one.
	private MyTextView tv_IPA, tv_P2P, tv_EditClient, tv_EditLock, tv_Event,
			tv_OTA, tv_Logs, tv_More;

	// Assigned only in onCreate when the gate flag is not "T"; it stays null on devices without
	// Bluetooth, which onAddP2P checks before doing anything.
	private static BluetoothAdapter mBluetoothAdapter = null;

	static Handler mHandlerTime = new Handler();
	static int ProgressStatus = 0;
	// Setting fills it with the sum of tbFW_Event.Qty; the broadcast receiver also overwrites it
	// from its intent extra.
	private static int FW_Qty=0;
	private ImageView img_EditClient, img_EditLock,img_IPA, img_Event, img_P2P, img_Logs, img_OTA, img_More;
	// Holds one dialog at a time; most callers dismiss the previous one before replacing it, and
	// onDestroy dismisses it only while it is showing.
	private static CustomDialog dlg;

	private BroadcastReceiver list_receive;
	private API_DBHelper helper;
	// Shared writable database handle, reopened by onResume and Setting whenever it is null or
	// closed, and closed in onDestroy.
	private static SQLiteDatabase W_db;

	// Runs timer_Pairing 300 ms after onResume sees the "Auto_Paring" state.
	private Handler mHandlPairing = new Handler();	
	private boolean HasSIM = true;
	// Keeps the last message built by createNdefMessage.
	private NdefMessage Push_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler applies to every thread in the process, so any uncaught exception ends the
		// whole app with status 1. The stack trace is written to log_monitor1.txt only when
		// WriteDebug is "true".
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();		
				String msg=ex.toString();
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- MainActivity," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
				}
				finish();
				System.exit(1);
			}
		});
		
		// With the gate flag "T" the activity finishes without a layout, and onResume skips all
		// database work under the same check.
		if(!GlobalVar.EnableGate.equals("T")){
			setContentView(R.layout.activity_main);
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}else
		{
			finish();
		}
		
		// input_mode 9 opens the lock list (mode 3) on top of this menu right away, the same as
		// tapping Edit Lock.
		Intent i = getIntent();
		int Input_mode = i.getIntExtra("input_mode", 0);
		if (Input_mode==9)
			onEditLock(null);

	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics session matches the visible period.
        EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
	public void onPause() {
		// Exceptions from super.onPause or from unregistering are swallowed, so pausing never
		// fails here.
		try {
			super.onPause();
			if (list_receive != null) {
				this.unregisterReceiver(list_receive);
			}

		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean ShowMsg=true;
		 
		if(!GlobalVar.EnableGate.equals("T")){
			// Created lazily here; Setting later replaces it with API_DBHelper.getInstance.
			if (helper == null)
				helper = new API_DBHelper(MainActivity.this);

			if (W_db == null || !W_db.isOpen()) {
				W_db = helper.getWritableDatabase();
			}

			helper.onOpen(W_db);
		
			// Opens the setup screen when NFC is off. Setting ErrorStatus to "NFC_Disabled" stops
			// later resumes from opening it again while that status stays set.
			if (MyApp.mAdapter!= null && !MyApp.mAdapter.isEnabled() && !GlobalVar.ErrorStatus.equals("NFC_Disabled")) {
				GlobalVar.ErrorStatus = "NFC_Disabled";
				Intent i = new Intent(MainActivity.this, AppSetupActivity.class);
				startActivity(i);
			}
			
			// NowPage is published for other screens. In the "Auto_Paring" state it starts
			// ALDeviceSetup, suppresses the first-run dialogs below and schedules a second start
			// after 300 ms. NowState is kept only if NowPage already reads "ALDeviceSetup"; any
			// other state is cleared.
			if(MyApp.NowState != null && W_db != null ){
				MyApp.NowPage = "MainActivity";
				if(MyApp.NowState.equals("Auto_Paring")) {
						ShowMsg=false;
						
						Intent i = new Intent(this, ALDeviceSetup.class);
						startActivity(i);
					
						if(!MyApp.NowPage.equals("ALDeviceSetup")){
							MyApp.NowState = "";
						}
					if(mHandlPairing != null)
						mHandlPairing.postDelayed(timer_Pairing, 300);
				} else
					MyApp.NowState = ""; 
				
				// "pair_done" from a closing screen jumps to the lock list; ClosePage is cleared
				// further down, so this happens once per signal.
				if(MyApp.ClosePage!=null && MyApp.ClosePage.equals("pair_done")){
					Intent i = new Intent(MainActivity.this, OnlyListData.class);					
					i.putExtra("input_mode", 3);
					startActivity(i);
				}
			}
		
			Setting();
			
			MyApp.State_ReStart="";
		}
		
		// The registration checks run once per process because first_run is set false afterwards.
		// They are skipped while pairing or right after a pair finished.
		if(ShowMsg && !MyApp.ClosePage.equals("pair_done")){
			//** 顯示是否還有沒有註冊
			if (GlobalVar.first_run) {
				Infos mInfos = Infos.singleton(MainActivity.this);
				//**判斷是否有inhiret手機
				String selectQuery = "Select * FROM tbDeviceList where PhoneClient= '1' and  DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1)";
				// Selects phone-client rows whose device is visible and whose Mimetype passes the
				// second-bit test, which reads the two characters at position 24 as an integer:
				// "02" gives 2/2=1, odd, so it passes, while "01" gives 0 and fails.
				Cursor phone_cursor  = W_db.rawQuery(selectQuery, null);
				// When the user is not registered, any matching phone row triggers the
				// not-registered warning.
				if (!mInfos.isRegistered()) {
					if(phone_cursor.getCount()>0) //**判斷是否有inhiret手機
					{
						if (dlg != null)
							dlg.dismiss();
						dlg = new CustomDialog(MainActivity.this);
						dlg.show();
						dlg.setProgressBar(false);
						dlg.setTitleText(R.string.UI_OTA_NotRegister);
						dlg.setMessageText(R.string.UI_InhiretPhoneNotRegister);
						dlg.setMessageICon(R.drawable.message_warning);
					}
				} else {// 註冊過了
						// When registered, it compares visible rows with OTA_Lock='1' against rows
						// with Otp1='1'. For example, 3 OTA rows against 2 claimed rows, with at
						// least one phone row, shows the not-claimed warning.
						String selectQuery1 = "Select OTA_Lock FROM tbDeviceList where OTA_Lock = '1' and  HideLock<>'0' ";
						Cursor claim_cursor = W_db.rawQuery(selectQuery1,null);
						int OTA_count = claim_cursor.getCount();
						claim_cursor.close();

						selectQuery1 = "Select Otp1 FROM tbDeviceList where Otp1 = '1' and  HideLock<>'0' ";
						claim_cursor = W_db.rawQuery(selectQuery1, null);
						int Claim_count = claim_cursor.getCount();
						claim_cursor.close();

						if (OTA_count>Claim_count && phone_cursor.getCount()>0) {
							if (dlg != null)
								dlg.dismiss();
							dlg = new CustomDialog(MainActivity.this);
							dlg.show();
							dlg.setProgressBar(false);
							dlg.setTitleText(R.string.UI_NotClaim);
							dlg.setMessageText(R.string.UI_NotClaim_cont);
							dlg.setMessageICon(R.drawable.message_warning);
						}
				}
				phone_cursor.close();
				GlobalVar.first_run=false;
			}
		}
		
		// A new receiver is registered on every resume; onPause removes the current one, so only
		// one is active at a time.
		IntentFilter filter = new IntentFilter("com.android.list_filter");
		list_receive = new List_Recive();
		this.registerReceiver(list_receive, filter);

		// Cleared after its checks above have read it.
		MyApp.ClosePage = "";

		//** 測試log用的Activity
		new API_AllActivity(this);
		SQL_Print getSQL = new SQL_Print(this);
		getSQL.GeneralSQL("", "", "", "select * from tbDeviceList");  
		
	}
	
	@Override
    public void onStop() {
      super.onStop();
      // Cleared so that code reading NowPage does not see this page as current after it stops.
      MyApp.NowPage="";
      EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		// dlg is set to null only after dismissing a showing dialog; a hidden dialog keeps its
		// reference.
		if (dlg != null) {
			if (dlg.isShowing()) {
				dlg.dismiss();
				dlg = null;
			}
		}

		// Closing the shared handle makes the next onResume or Setting open a fresh one, because
		// both test isOpen.
		if (W_db != null && W_db.isOpen()) {
			W_db.close();
		}

		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onNdefPushComplete(NfcEvent arg0) {
		
		// Records whether Bluetooth is on once a push completes, using the adapter held by
		// AppSetupActivity, and clears NowState.
		if(AppSetupActivity.mBluetoothAdapter.isEnabled())
		{
			
			GlobalVar.BT_Enable = true;
		}
		else{
			
			GlobalVar.BT_Enable = false;
		}
		MyApp.NowState="";
	}
	
	@SuppressLint("NewApi")
	@Override
	public NdefMessage createNdefMessage(NfcEvent arg0) {
		
		// Each push gets a new UUID stored in GlobalVar. The payload is AppSetupActivity.MAC_addr
		// followed by that UUID in US-ASCII, under GlobalVar.MimeType, with an empty record id.
		GlobalVar.uuid_str = UUID.randomUUID().toString();				
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
				new byte[0], (AppSetupActivity.MAC_addr + GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));

		Push_msg = new NdefMessage(new NdefRecord[] { record });
		
		return Push_msg;
	}
	
	public void onSetting() {
		Intent i = new Intent(this, Setting.class);
		startActivity(i);
		
	}

	public void onAbout() {
		Intent i = new Intent(this, OnlyTextMessage.class);
		i.putExtra("input_mode", 3);		
		startActivity(i);
	}

	public void onAddLock(View v) {
		// Clears both page flags so onResume logic does not treat the setup screen as coming from
		// an earlier pairing.
		MyApp.ClosePage="";
		MyApp.NowPage="";
    	Intent i = new Intent(MainActivity.this, ALDeviceSetup.class);
    		startActivity(i);
	
	}

	public void onAddIPA(View v) {
		Intent i = new Intent(MainActivity.this, IPAPair.class);
		startActivity(i);
	}

	public void onAddP2P(View v) {

		// With Bluetooth off, closing the dialog asks the system to enable it (request code 1).
		// Otherwise the P2P list opens with input_mode 6. Without Bluetooth hardware nothing opens.
		if (mBluetoothAdapter == null)
			return;
		if (!mBluetoothAdapter.isEnabled()) {
			// This local dialog hides the static field, so onDestroy does not dismiss it.
			CustomDialog dlg = new CustomDialog(MainActivity.this);
			dlg.show();
			dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
			dlg.setTitleText(R.string.Tran_UI_EnableBT_title);
			dlg.setProgressBar(false);
			dlg.setPositiveButton(R.string.close,
					new CustomDialog.onPositiveClickListener() {
						@Override
						public void onClick(boolean NoParam) {
							Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(mIntentOpenBT, 1);
						}
					}, false, 0);
		} else {
			Intent i = new Intent(MainActivity.this, OnlyListData.class);
			i.putExtra("input_mode", 6);
			startActivity(i);
		}
	}

	public void onEditUser(View v) {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 1);
		startActivity(i);
	}

	public void onEditLock(View v) {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 3);
		startActivity(i);
	}

	public void onSetPersonalID(View v) {

	}

	public void onSetCommonID(View v) {

	}

	public void onViewLogs(View v) {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 4);
		startActivity(i);
	}

	public void onUploadFW(View v) {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 5);
		startActivity(i);
	}

	public void onEvents(View v) {
		Intent i = new Intent(this, EventListActivity.class);
		startActivity(i);
	}

	public void onSetOTA(View v) {
		// When registered, it needs at least one visible master row (SN_Str '00') that passes the
		// second-bit Mimetype test and has Otp1='1'. Otherwise it shows the not-claimed dialog
		// instead of the client chooser.
		Infos mInfos = Infos.singleton(MainActivity.this);
		if(mInfos.isRegistered()){
			String selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and Otp1='1'";
			Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
			if (Device_cursor.getCount()==0) {
				if (dlg != null)
					dlg.dismiss();
				dlg = new CustomDialog(MainActivity.this);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_NotClaim);
				dlg.setMessageText(R.string.UI_NoClaimLock_cont);
			}
			else{
				Intent i = new Intent(this, ChooseClient_Activity.class);
				i.putExtra("input_mode", 1);
				startActivity(i);
			}
			Device_cursor.close();
		}
		else
		{
			dlg = new CustomDialog(MainActivity.this);
			dlg.show();
			dlg.setProgressBar(false);
			dlg.setTitleText(R.string.UI_OTA_NotRegister);
			dlg.setMessageText(R.string.UI_OTA_NotRegister_cont);
		}
	}
	
	// Reloads the layout on each call, so tile states and badges start from layout defaults. Later
	// steps override earlier ones: edit-user is enabled by any master row, then dimmed again if no
	// device has more than one client, and edit-lock is enabled by any visible non-master row even
	// when no master row exists.
	private void Setting() {
		setContentView(R.layout.activity_main);
		
		findViewById(R.id.rightMenuBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetting();
			}
		});
		
		// Swaps in the shared helper instance; the database handle is reopened only if needed.
		helper = API_DBHelper.getInstance(this);
		if (W_db == null || !W_db.isOpen()) {
			W_db = helper.getWritableDatabase();
		}
		// The left menu button is disabled and its separator hidden, since this is the root
		// screen.
		findViewById(R.id.leftMenuBtn).setEnabled(false);
		((TextView)findViewById(R.id.titleText)).setGravity(Gravity.LEFT);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		// --------------------------------------------------------
		RL_IPA = (RelativeLayout) findViewById(R.id.RL_IPA);
		RL_P2P = (RelativeLayout) findViewById(R.id.RL_P2P);
		RL_edit_user = (RelativeLayout) findViewById(R.id.RL_edit_user);
		RL_edit_lock = (RelativeLayout) findViewById(R.id.RL_edit_lock);
		RL_Event = (RelativeLayout) findViewById(R.id.RL_Event);
		RL_OTA = (RelativeLayout) findViewById(R.id.RL_OTA);
		RL_logs = (RelativeLayout) findViewById(R.id.RL_logs);
		RL_More = (RelativeLayout) findViewById(R.id.RL_more);

		img_IPA = (ImageView) findViewById(R.id.img_IPA);
		img_P2P = (ImageView) findViewById(R.id.img_P2P);
		img_EditClient = (ImageView) findViewById(R.id.img_EditClient);
		img_EditLock = (ImageView) findViewById(R.id.img_EditLock);
		img_Event = (ImageView) findViewById(R.id.img_event);
		img_OTA = (ImageView) findViewById(R.id.img_OTA);
		img_Logs = (ImageView) findViewById(R.id.img_Logs);
        img_More = (ImageView) findViewById(R.id.img_More);
		
		tv_IPA = (MyTextView) findViewById(R.id.addIPAText);
		tv_P2P = (MyTextView) findViewById(R.id.addP2PText);
		tv_EditClient = (MyTextView) findViewById(R.id.editUserText);
		tv_EditLock = (MyTextView) findViewById(R.id.editLockText);
		tv_Event = (MyTextView) findViewById(R.id.tv_Event);
		tv_OTA = (MyTextView) findViewById(R.id.commonIDText);
		tv_Logs = (MyTextView) findViewById(R.id.logsText);
		tv_More = (MyTextView) findViewById(R.id.moreText);
		
		// Six tiles start dimmed and unclickable; edit-user and edit-lock are set by the later
		// queries.
		img_OTA.setAlpha(100);
		tv_OTA.setTextColor(tv_OTA.getTextColors().withAlpha(100));
		RL_OTA.setClickable(false);

		img_P2P.setAlpha(100);
		tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(100));
		RL_P2P.setClickable(false);

		img_More.setAlpha(100);
		tv_More.setTextColor(tv_More.getTextColors().withAlpha(100));
        RL_More.setClickable(false);

		RL_logs.setClickable(false);
		tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(100));
		img_Logs.setAlpha(100);

		RL_IPA.setClickable(false);
		tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(100));
		img_IPA.setAlpha(100);

		img_Event.setAlpha(100);
		tv_Event.setTextColor(tv_Event.getTextColors().withAlpha(100));
		RL_Event.setClickable(false);

		//**裝置清單
		//**P2P-底下要有手機
		String selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0' and CAST(substr(Mimetype, 24, 2) as integer)%2= 1";
		Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
		if (Device_cursor.getCount() > 0) // 有手機就能用P2P
		{
			img_P2P.setAlpha(255);
			tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(255));
			RL_P2P.setClickable(true);
		}
		Device_cursor.close();

		// OTA
		selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1";
		Device_cursor = W_db.rawQuery(selectQuery, null);
		if (Device_cursor.getCount() > 0) {
			img_OTA.setAlpha(255);
			tv_OTA.setTextColor(tv_OTA.getTextColors().withAlpha(255));
			RL_OTA.setClickable(true);
		}
		Device_cursor.close();
		
		selectQuery = "SELECT DID_Str, LENGTH(MimeType) FROM tbDeviceList where SN_Str='00' and HideLock<>'0'";
		Device_cursor = W_db.rawQuery(selectQuery, null);
		Device_cursor.moveToFirst();
		// Any visible master row enables IPA, edit-user, logs, more and edit-lock; none dims them
		// all.
		if (Device_cursor.getCount() != 0) {

			RL_IPA.setClickable(true);
			tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(255));
			img_IPA.setAlpha(255);

			RL_edit_user.setClickable(true);
			tv_EditClient.setTextColor(tv_EditClient.getTextColors().withAlpha(255));
			img_EditClient.setAlpha(255);

			RL_logs.setClickable(true);
			tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(255));
			img_Logs.setAlpha(255);
			
			img_More.setAlpha(255);
			tv_More.setTextColor(tv_More.getTextColors().withAlpha(255));
			RL_More.setClickable(true);
			
			RL_edit_lock.setClickable(true);
			tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(255));
			img_EditLock.setAlpha(255);
			
		} else {
			RL_IPA.setClickable(false);
			tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(100));
			img_IPA.setAlpha(100);

			RL_edit_user.setClickable(false);
			tv_EditClient.setTextColor(tv_EditClient.getTextColors().withAlpha(100));
			img_EditClient.setAlpha(100);

			RL_edit_lock.setClickable(false);
			tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(100));
			img_EditLock.setAlpha(100);

			RL_logs.setClickable(false);
			tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(100));
			img_Logs.setAlpha(100);
			
			img_More.setAlpha(100);
			tv_More.setTextColor(tv_More.getTextColors().withAlpha(100));
			RL_More.setClickable(false);
		}
		Device_cursor.close();
		
		// Counts client rows per visible device. Edit-user stays enabled only if some device has
		// more than one: with counts 1, 1, 2 the loop stops at the third row. No rows at all leave
		// it dimmed.
		selectQuery = "SELECT count(*), DID_Str FROM tbClientList where DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0') group by DID_Str";
		Cursor Client_cursor = W_db.rawQuery(selectQuery, null);
		Client_cursor.moveToFirst();
		
		int LockQty = Client_cursor.getCount();
		Boolean HasClient=false;
		if(LockQty>0){
			for(int i=0;i<LockQty;i++){
				if(Client_cursor.getInt(0)>1){
					HasClient=true;
					break;
					}
				Client_cursor.moveToNext();
			}
		}
		if(! HasClient){
			RL_edit_user.setClickable(false);
			tv_EditClient.setTextColor(tv_EditLock.getTextColors().withAlpha(100));
			img_EditClient.setAlpha(100);
		}
		
		// Any visible row with a serial other than '00' re-enables edit-lock, whatever the
		// master-row check decided.
		selectQuery = "SELECT * FROM tbDeviceList where SN_Str<>'00' and HideLock<> '0'";
		Device_cursor = W_db.rawQuery(selectQuery, null);
		Device_cursor.moveToFirst();

		if (Device_cursor.getCount() > 0) {
			RL_edit_lock.setClickable(true);
			tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(255));
			img_EditLock.setAlpha(255);
		}

		Infos mInfos = Infos.singleton(MainActivity.this);
		int EventQty = mInfos.getVisibleEventCountForAll();
		int UnreadQty = mInfos.getVisibleEventCountForUnread();

		// The Events tile depends only on the Infos event count, not on the device tables.
		if (EventQty > 0) {
			img_Event.setAlpha(255);
			tv_Event.setTextColor(tv_Event.getTextColors().withAlpha(255));
			RL_Event.setClickable(true);
		}
		
		if(UnreadQty > 0){
			BadgeView badge = new BadgeView(MainActivity.this,(TextView) findViewById(R.id.tv_eventQty));
			// Badges show counts 1 to 9 as digits and 10 or more as "N"; the same rule is used for
			// each badge below.
			if(UnreadQty<10)
				badge.setText(Integer.toString(UnreadQty));
			else
				badge.setText("N");
			badge.setBadgeBackgroundColor(Color.parseColor("#34b01e"));
			badge.show();
		}
		
		// Counts distinct visible devices that have unread, non-master client rows.
		selectQuery = "SELECT distinct tbClientList.DID_Str FROM tbClientList  left join tbDeviceList on (tbClientList.DID_Str= tbDeviceList.DID_Str)  where tbClientList.Unread='1' and tbClientList.SN_Str<>'00' and tbDeviceList.HideLock<>'0'";
		Cursor Event_cursor = W_db.rawQuery(selectQuery, null);
		Event_cursor.moveToFirst();

		if (Event_cursor.getCount() > 0) {
			BadgeView UnreadLockQty = new BadgeView(MainActivity.this,(TextView) findViewById(R.id.tv_UnreadLockQty));
			if(Event_cursor.getCount()<10)
				UnreadLockQty.setText(Integer.toString(Event_cursor.getCount()));
			else
				UnreadLockQty.setText("N");
			UnreadLockQty.setBadgeBackgroundColor(Color.parseColor("#34b01e"));
			UnreadLockQty.show();
		}
		Event_cursor.close();

		// Each row is a device with a pending flag in any of the three tables, grouped by client
		// DID. Because of the left joins, devices without client rows share one null group and
		// count once.
		selectQuery = "Select tbDeviceList.NeedDel_Sync, tbClientList.AccessSync, tbModalParam.ParamSync"+
		" from tbDeviceList "+
		" left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) "+
		" left join tbModalParam on (tbDeviceList.DID_Str = tbModalParam.DID_Str) "+
		" where tbDeviceList.NeedDel_Sync='1' or tbClientList.AccessSync= '1' or tbModalParam.ParamSync='1' "+
		" group by tbClientList.DID_Str";
		
		Cursor sync_cursor= W_db.rawQuery(selectQuery, null);
		sync_cursor.moveToFirst();
		int sync_qty=sync_cursor.getCount();
		if(sync_cursor.getCount()>0){
			BadgeView tv_unSyncQty = new BadgeView(MainActivity.this,
					(TextView) findViewById(R.id.tv_unSync));
			if(sync_qty<10)
				tv_unSyncQty.setText(Integer.toString(sync_qty));
			else
				tv_unSyncQty.setText("N");				
			tv_unSyncQty.show();
		}
		sync_cursor.close();
		
		selectQuery="SELECT Sum(Qty) as totalQty from tbFW_Event";
		Cursor cursor_FW=W_db.rawQuery(selectQuery,null);
		cursor_FW.moveToFirst();
		FW_Qty = cursor_FW.getInt(0);		
		cursor_FW.close();
		// The firmware badge is always created but shown only when the summed quantity is
		// positive.
		BadgeView tv_FW_qty = new BadgeView(MainActivity.this,
				(TextView) findViewById(R.id.tv_FW_qty));
		if (FW_Qty > 0) {
			if (FW_Qty < 10)
				tv_FW_qty.setText(Integer.toString(FW_Qty));
			else
				tv_FW_qty.setText("N");
			tv_FW_qty.show();
		}

		// 如果沒有SIM,關閉P2P入口
		if (!HasSIM) {
			img_P2P.setAlpha(100);
			tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(100));
			RL_P2P.setClickable(false);
		}
		
		Device_cursor.close();
		Client_cursor.close();
		
		// On a non-production backend the logs tile turns red and WriteDebug becomes "true", which
		// also enables the crash log written by the handler in onCreate.
		if (!mInfos.isBackendProduction()) {
			RL_logs.setBackgroundColor(Color.RED);
			GlobalVar.WriteDebug="true";
		}
	}
	
	// Every broadcast sets FW_Qty from its extra (0 when absent), but the menu is rebuilt only
	// when sender_pass is exactly "MainActivity". The rebuild then recomputes FW_Qty from
	// tbFW_Event.
	private class List_Recive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String getStr = intent.getStringExtra("sender_pass");
			FW_Qty = intent.getIntExtra("FW_Qty", 0);
			if ("MainActivity".equals(getStr)) {
				Setting();
			}
		}
	}
	
	// Allocates a widget id in host 1000 and scans the installed providers for one package and
	// class pair. If none matches, the view is built from an empty AppWidgetProviderInfo.
	private void SetWidget()
	{
		 AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(this);
		 AppWidgetHost appWidgetHost= new AppWidgetHost(this,1000);
		 AppWidgetProviderInfo newAppWidgetProviderInfo=new AppWidgetProviderInfo();
		 int appWidgetId = appWidgetHost.allocateAppWidgetId();
		
		 List<AppWidgetProviderInfo> appWidgetInfos =new ArrayList<AppWidgetProviderInfo>();
		 appWidgetInfos=appWidgetManager.getInstalledProviders();
			
		 for(int j=0;j<appWidgetInfos.size();j++)
		 {
			 appWidgetInfos.get(j).provider.getPackageName();
			 appWidgetInfos.get(j).provider.getClassName();
			 
			 if(appWidgetInfos.get(j).provider.getPackageName().equals("com.melrato.keybutler_event") && appWidgetInfos.get(j).provider.getClassName().equals("com.melrato.keybutler.widget.AppWidget_badge"))
			 {
				
				 newAppWidgetProviderInfo=appWidgetInfos.get(j);
				break;
			 }
		 }

		 AppWidgetHostView hostView = appWidgetHost.createView(this,appWidgetId, newAppWidgetProviderInfo);
		 hostView.setAppWidget(appWidgetId,newAppWidgetProviderInfo);	
	}
	
	// Starts the device setup screen again; it is posted with a 300 ms delay from onResume in the
	// pairing state.
	private Runnable timer_Pairing = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(MainActivity.this,ALDeviceSetup.class);
			startActivity(i);
		}
	};
	

}
