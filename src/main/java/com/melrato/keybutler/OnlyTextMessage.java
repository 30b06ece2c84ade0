/*
 * Shows a single text page whose content depends on the input_mode extra: 1 shows a pairing
 * animation, 2 legal text, 3 about text, and 4 a firmware download step for one device. In mode 4
 * it shows the firmware's description from tbFW_Event and titles the page with the device name. It
 * then checks whether the firmware file for the device model is already stored at the requested
 * version. If so, it enables Next straight away, which leads to FW_UpdateActivity. Otherwise
 * OnDown registers a receiver for the download broadcast and starts API_FW_Query, and a "complete"
 * broadcast switches the page into that same ready state. onResume and onStop also react to and
 * set MyApp's static flags (NowState, ClosePage, State_ReStart, StartPairing, NowPage).
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.keybutler.ota.model.Firmware;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.API_SetProperty;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class OnlyTextMessage extends Activity {

	/**
	 * Set from input_mode. When the extra is absent it is 0, which matches no branch and leaves
	 * the layout's default text.
	 */
	private int mode = 0;		//input mode
	private String get_DID_Str="",url_version="";
	private Button DownLoadBtn;
	private TextView mDisplayText;
	private ImageView pair_motion;
	private CustomDialog dlg;
	private static SQLiteDatabase R_db;
	private API_DBHelper helper; 
	/**
	 * Intent action that DownLoad_Recive is registered for.
	 */
	final static public String down_load = "com.android.down";
	private static TextView percent;
	private PowerManager pm;
	/**
	 * Static screen-dim wake lock, acquired in onResume when pm is set and released in onDestroy.
	 */
	public static  PowerManager.WakeLock wl;
	static int ProgressStatus = 0;

	private BroadcastReceiver down_recive;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs the exception with a timestamp when WriteDebug is "true", then finishes and exits
		// the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) {
					file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- OnlyTextMessage," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);					 
				} 
				OnlyTextMessage.this.finish();
				System.exit(1);
			}
		});
		helper = new API_DBHelper(this);                
		R_db=helper.getReadableDatabase();		//取得資料庫物件
		setContentView(R.layout.only_text_page);

		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);

		mDisplayText = (TextView) findViewById(R.id.displayText);
		pair_motion = (ImageView) findViewById(R.id.pair_motion);

		percent = (TextView) findViewById(R.id.percent);

		// The layout's DownLoadBtn view must be a MyButtonMB, or this cast throws.
		DownLoadBtn = (MyButtonMB) findViewById(R.id.DownLoadBtn);


		Intent i = getIntent();
		if (i != null) {
			mode = i.getIntExtra("input_mode", 0);
			Bundle b = i.getExtras();
			if (mode == 1) {
				pair_motion.setVisibility(View.VISIBLE);
				percent.setVisibility(View.GONE);

				pair_motion.setBackgroundResource(R.anim.anim_pairing);
				AnimationDrawable animationDrawable = (AnimationDrawable) pair_motion.getBackground();
				animationDrawable.start();

				((TextView) findViewById(R.id.titleText)).setText(R.string.title_add_lock);
				mDisplayText.setText(R.string.lock_setup_pairing);
				mDisplayText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else if (mode == 2) {
				 
				((TextView) findViewById(R.id.titleText)).setText(R.string.legal_information);
				mDisplayText.setText(R.string.legal_info_text);
			} else if (mode == 3) {
				 
				((TextView) findViewById(R.id.titleText)).setText(R.string.about_melrato);
				mDisplayText.setText(R.string.about_melrato_text);
			} else if (mode == 4) {

				// Mode 4 needs both the DID and the "getFW" version extras. If either is null,
				// only pm is set below.
				get_DID_Str = i.getStringExtra("DID");
				url_version = (String) b.get("getFW");				
				if (get_DID_Str!=null && url_version!=null) {
					// The first four characters of the DID serve as the model ID, both for the
					// tbFW_Event lookup and the firmware folder, so the DID must be at least four
					// characters long.
					String ModelID=get_DID_Str.substring(0, 4);
					// The description dialog appears only when a non-null description comes back.
					// FW_Check fills it only when a tbFW_Event row matches.
					String FW_Desc=FW_Check(ModelID, url_version).description;
					if (FW_Desc!=null) {
						CustomDialog dlg = new CustomDialog(this);
						dlg.show();
						dlg.setProgressBar(false);
						dlg.setTitleText(R.string.FW_Description_title);
						dlg.setMessageText(FW_Desc);
						dlg.setNegativeButton(R.string.close, true);
					}

					String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
					Cursor Device_cursor = R_db.rawQuery(selectQuery, new String[]{get_DID_Str});
					Device_cursor.moveToFirst();
					// The title is taken from column index 1 of the first matching tbDeviceList
					// row.
					if (Device_cursor.getCount()>0) { 
						((TextView) findViewById(R.id.titleText)).setText(Device_cursor.getString(1));                    
					}
					
					String OriginalText = getString(R.string.Tran_FW_Step1);
					mDisplayText.setText(OriginalText);
					DownLoadBtn.setVisibility(View.VISIBLE);
				 
					// The back button is hidden in this mode, leaving Next or the download as the
					// ways forward.
					findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
					findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
					// Firmware folder is imagePhth + "FW/" + model ID. For a DID starting "ABCD"
					// that gives imagePhth + "FW/ABCD".
					String FilePath=GlobalVar.imagePhth+"FW/"+get_DID_Str.substring(0, 4);
					String FileNM=API_SetProperty.ModalTypeTable(get_DID_Str, "file", this);
					// If the stored file already matches the version, the download button is
					// greyed out (text alpha 100 of 255), disabled and relabelled, and Next is
					// shown. Otherwise the button stays fully opaque and clickable.
					if (file_stream.CheckVersion(FilePath, FileNM, url_version, true)) {
						DownLoadBtn.setAlpha(100);
						DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));
						DownLoadBtn.setClickable(false);            		 
						DownLoadBtn.setText(R.string.DownLoad_OK);
						findViewById(R.id.download_bar).setVisibility(View.GONE);
						findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
						findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
						ImageButton NextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
						NextBtn.setImageResource(R.drawable.icon_next);
						NextBtn.setOnClickListener(onNextClick);

					}else{
						DownLoadBtn.setAlpha(255);
						DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(255));
						DownLoadBtn.setClickable(true);
					}
				}

				// pm is only set in mode 4, so onResume acquires the wake lock only for the
				// firmware page.
				pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

			}
		}
	}

	public void onPause() {
		super.onPause();
		// The download receiver is unregistered here only when mode equals 5. Any exception from
		// the call is ignored.
		if(mode == 5) {
			try {
				unregisterReceiver(down_recive);
			} catch (Exception e) {}
		}
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
				
		R_db=helper.getReadableDatabase();		//取得資料庫物件

		try {

			// Activity控制螢幕常亮
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// pm is non-null only in mode 4. It is fetched again and a new wake lock is acquired
			// on every resume.
			if (pm != null) {
				pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				try {
					wl = this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"Tag");wl.acquire();
				} catch (Exception e) {
				}
			}
			// A pending "KeepUpdate" state moves to "StartFW" and goes straight on to
			// FW_UpdateActivity.
			if(MyApp.NowState.equals("KeepUpdate") ){
				MyApp.NowState="StartFW";
				OnDownNext(null);
			}
			if (MyApp.ClosePage!=null  && (MyApp.ClosePage.equals("pair_done") || MyApp.ClosePage.equals("close")))
				finish(); 

			// When both flags are set, a State_ReStart of "true" recreates the page once, because
			// the flag is cleared right after. A StartPairing of "Stop" becomes "OpenList" and
			// closes the page.
			if (MyApp.State_ReStart != null && MyApp.StartPairing != null&&"input_mode" != null) {
				if(MyApp.State_ReStart.equals("true")){
					recreate();
				}
				MyApp.State_ReStart="";   
				if(MyApp.StartPairing.equals("Stop")){                   			  
					MyApp.StartPairing="OpenList";

					finish();

				}
			}
			API_AllActivity GetAllAct = new API_AllActivity(this);
		} catch (Exception e) {

		}        
	}

	public void onStop() {
		super.onStop();
		// The page always finishes once it is no longer visible, so it is never returned to from
		// the back stack.
		finish();
		MyApp.StartPairing="";
		MyApp.NowPage="OnlyTextMessage";	 
	} 

	public void onDestroy () {
		super.onDestroy();        
		MyApp.NowPage="";
		// Releases the static wake lock if one was acquired, then clears the keep-screen-on flag
		// set in onResume.
		if(wl!=null)
			wl.release(); //屏幕解鎖
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void onPairingFail() {
		// Customize Dialog Design
		CustomDialog dlg = new CustomDialog(this);
		dlg.show();
		dlg.setMessageText(R.string.add_lock_din_failed);
		dlg.setMessageICon(R.drawable.message_warning);
		dlg.setTitleText(R.string.pairing_fail);
		dlg.setNegativeButton(R.string.close);
	}

	/**
	 * Opens the list page in input mode 2 under request 110, whose RESULT_OK onActivityResult
	 * passes up as return_home.
	 */
	public void onPairingSuccess() {
		Intent i = new Intent(this, OnlyListData.class);
		i.putExtra("input_mode", 2 );
		startActivityForResult(i, 110);
	}
	//Next Button
	View.OnClickListener onNextClick = new View.OnClickListener() {
		public void onClick(View v) {

			OnDownNext(v);

		}
	}; 

	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OnlyTextMessage.this.finish();
		}
	};

	/**
	 * Starts the firmware update with the current DID and ends this page. Outside mode 4 the DID
	 * is the empty string.
	 */
	public void OnDownNext(View cv){
		Intent i = new Intent(this, FW_UpdateActivity.class);		
		i.putExtra( "DID", get_DID_Str);
		startActivity(i);  
		finish();
	}

	/**
	 * The receiver is registered before the firmware query starts, and the download bar is shown
	 * whether or not a device row was found.
	 */
	public void OnDown(View cv){
		IntentFilter filter = new IntentFilter(down_load);	
		down_recive = new DownLoad_Recive();
		registerReceiver(down_recive, filter);		

		// Takes the first row for this DID with SN_Str '00' and HideLock not '0', and passes its
		// four-character model prefix and FW_Ver to API_FW_Query.
		String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where " +
				"SN_Str='00' and HideLock<>'0'  and DID_Str= ?";

		Cursor modal_cursor = R_db.rawQuery(selectQuery, new String[]{String.valueOf(get_DID_Str)});
		modal_cursor.moveToFirst();

		if (modal_cursor.getCount()>0) {
			new API_FW_Query(this,modal_cursor.getString(0).substring(0, 4),modal_cursor.getString(1),true);
		}
		findViewById(R.id.download_bar).setVisibility(View.VISIBLE);
		modal_cursor.close();    				    
	}

	private class DownLoad_Recive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a "complete" DownLoad_info switches the UI, into the same ready state as an
			// already-stored firmware file.
			if (intent.getStringExtra("DownLoad_info").equals("complete")) {				
				/*set not can click*/
				DownLoadBtn.setAlpha(100);
				DownLoadBtn.setTextColor(DownLoadBtn.getTextColors().withAlpha(100));
				DownLoadBtn.setClickable(false);            		 
				DownLoadBtn.setText(R.string.DownLoad_OK);
				findViewById(R.id.download_bar).setVisibility(View.GONE);

				findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
				ImageButton NextBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
				NextBtn.setImageResource(R.drawable.icon_next);
				NextBtn.setOnClickListener(onNextClick);
			}

		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 110:
			if (resultCode == Activity.RESULT_OK) {
				Intent result = new Intent();
				result.putExtra("return_home", true);
				setResult(RESULT_OK, result);
				finish();
			}
			break;
		}
	}

	/**
	 * Returns a Firmware whose model, version and description come from columns 1–3 of the first
	 * matching tbFW_Event row. With no match or on any exception, it returns the object without
	 * setting them.
	 */
	private Firmware FW_Check(String ModelID, String FW_Version){ 
		Firmware f=new Firmware();
		API_DBHelper helper = API_DBHelper.getInstance(this);
		SQLiteDatabase W_db=helper.getWritableDatabase();
		try {
			String selectQuery = "SELECT * FROM tbFW_Event where ModelID= ? and FW_Version= ?";
			Cursor modal_cursor = W_db.rawQuery(selectQuery, new String[]{ModelID,FW_Version});

			if (modal_cursor.getCount()>0) {
				modal_cursor.moveToFirst();
				String Model_Str=modal_cursor.getString(1);
				String FW_Ver=modal_cursor.getString(2);
				String Event=modal_cursor.getString(3);
				f.model=Model_Str;
				f.version=FW_Ver;
				f.description=Event;
			} 
			modal_cursor.close();  
		} catch (Exception e) { 
		}		 
		return f; 
	} 
}
