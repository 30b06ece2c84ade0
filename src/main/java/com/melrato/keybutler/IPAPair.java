/*
 * Shows a three-step pairing screen with a frame animation and checks shared global state once a
 * second to decide which step to show or whether to close. onCreate builds the view, starts the
 * timerRun_Count_Down poll and clears AccessRight.temp_AccessData. onResume rereads MyApp.NowState
 * and GlobalVar.ErrorStatus, which other code sets, and closes the screen when tbDeviceList has no
 * rows. Tapping the access area opens AccessRightActivity under request 0; the AccessData it
 * returns is saved, a label names the kind of access chosen, and polling restarts.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;

import java.util.Arrays;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class IPAPair extends Activity{
	/**
	 * True while AccessRightActivity is open, so onResume resets NowState to IPA_Admin_Start and
	 * the poll keeps waiting instead of closing the screen.
	 */
	private boolean GoAccess;
	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	/**
	 * Static, so the last AccessData returned from AccessRightActivity is shared by every instance
	 * of this screen.
	 */
	private static AccessData GetAccess;
	/**
	 * Static handle opened in onResume and again in the request-0 result, closed in onDestroy.
	 */
	private static SQLiteDatabase W_db ;
	private API_DBHelper helper;
	private Button step1 ;
	private Button step2 ;
	private Button step3 ;
	private ImageView pairImage;
	private TextView tv_all_time ;
	/**
	 * Created with the activity on the UI thread, so the poll runnable runs there and may update
	 * views directly.
	 */
	private Handler mHandlerTime = new Handler();
	View.OnClickListener onBackClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler, so an uncaught exception on any thread, not
		// only this screen's, is logged when debug writing is on and then ends the whole process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
		 			file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- IPAPair,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+ msg, true);
				}
				finish();
				System.exit(1);
					
			}
		});
		helper = new API_DBHelper(this);
		setContentView(R.layout.ipa_pair);
		tv_all_time = (TextView) findViewById(R.id.tv_all_time);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.title_ipa);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);
		// The back button is hidden, so only the system back key, through onBackPressed, closes
		// the screen from here.
		backBtn.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		
		step1=(Button)findViewById(R.id.ipa_step1);
		step2=(Button)findViewById(R.id.ipa_step2);
		step3=(Button)findViewById(R.id.ipa_step3);
		pairImage = (ImageView)findViewById(R.id.ipa_anim);
		findViewById(R.id.llayout_access).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                onAccessRight();

            }
        });

		// Both onResume and the poll read this value; IPA_Admin_Start keeps the screen on step 1.
		MyApp.NowState ="IPA_Admin_Start";
		
		GoAccess =  false;
		mHandlerTime.postDelayed(timerRun_Count_Down, 1000);
		// Cleared so that onAccessRight sends no ACCESS_DATA extra until a choice has been made on
		// this screen.
		AccessRight.temp_AccessData = null;
	}
	@Override
	public void onResume() {
		super.onResume();
		W_db = helper.getWritableDatabase();
		// Defaults null to empty so the equals calls below and in onStop cannot throw.
		if(GlobalVar.ErrorStatus==null) GlobalVar.ErrorStatus="";
		if(MyApp.NowState==null) MyApp.NowState="";
		if(GoAccess){
			MyApp.NowState = "IPA_Admin_Start";
			GoAccess = false;
		}
		MyApp.NowPage = "IPAPair";
		
		// Order matters: IPA_Admin_Start wins over IPA_OK, Auto_Paring leaves the screen as it is,
		// and any other state closes it and sets State_ReStart.
		if(MyApp.NowState.equals("IPA_Admin_Start")){
			onStep1(null);
		}else if(GlobalVar.ErrorStatus.equals("IPA_OK")){
			onStep2(null);
			MyApp.NowPage = "";
		}else if(MyApp.NowState.equals("Auto_Paring")||MyApp.NowState.equals("IPA_Admin_Start")){
			
			
		}else{
			finish();
			MyApp.State_ReStart = "true";
		}
		
		
		// With no device rows there is nothing to pair, so the screen closes; the cursor is closed
		// in both cases.
		if(W_db!=null){
			String selectQuery = "select * FROM tbDeviceList ";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
	        if(cursor.getCount()==0){
	            finish();
	        }
	        cursor.close();
		}
		new API_AllActivity(this);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaving while waiting or after IPA_OK clears the shared state but keeps the activity; in
		// any other state it finishes.
		if(MyApp.NowState.equals("IPA_Admin_Start") || GlobalVar.ErrorStatus.equals("IPA_OK")){
			
			MyApp.NowState = "";
			MyApp.NowPage = "";
		}else{
			finish();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();	
		if(!MyApp.NowState.equals("IPA_Admin_Start"))MyApp.NowPage = "";
		if(W_db!=null){ 
			W_db.close();
		}
		
		MyApp.NowState = "";
		MyApp.NowPage = "";
		GoAccess = false;
		GlobalVar.ErrorStatus ="";
	}
	
    /* **********************
     * Access Right Process *
     ***********************/
	public void onAccessRight(){
		// The stored bytes are converted with ToAccessData only when present. GoAccess is set
		// after launch so the poll and onResume treat the return as still waiting.
		AccessData data = null;
		if(AccessRight.temp_AccessData!=null)	data = AccessRight.ToAccessData(AccessRight.temp_AccessData);
		Intent i = new Intent(this, AccessRightActivity.class);
        if(AccessRight.temp_AccessData!=null)	i.putExtra("ACCESS_DATA",data);
		i.putExtra("access_mode", MyApp.ACCESS_RIGHT_IPA);
		startActivityForResult(i, 0);
		GoAccess = true;
		
	}
  /**
   * Uses request 110 so a RESULT_OK from the success screen is forwarded by onActivityResult.
   */
  public void onPairSuccessAdmin(){
		Intent i = new Intent(this, ACPairSuccessAdmin.class);
		startActivityForResult(i, 110);
	}
  
  
	public void onPairSuccessClient(){
		Intent i = new Intent(this, GuestAccessLockInfo.class);
		i.putExtra("input_mode", 0);
		startActivityForResult(i, 110);
	}
	/**
	 * Highlights step 1, dims steps 2 and 3 and starts the admin animation; the cast requires the
	 * resource to load as an AnimationDrawable.
	 */
	public void onStep1(View v){
		
		step1.setTextColor(getResources().getColor(R.color.table_content_text_color));
		step2.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		step3.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
		pairImage.setBackgroundResource(R.anim.anim_sample_admin);
		// Get the background, which has been compiled to an AnimationDrawable object.
		AnimationDrawable frameAnimation =
		    (AnimationDrawable) pairImage.getBackground();
		
		// Start the animation
		frameAnimation.start();
	}
public void onStep2(View v){
	// Drops the admin animation before the client one is loaded into the same view.
	pairImage.setBackgroundResource(0);
	step1.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
	step2.setTextColor(getResources().getColor(R.color.table_content_text_color));
	step3.setTextColor(getResources().getColor(R.color.table_content_text_color));
	pairImage.setBackgroundResource(R.anim.anim_sample_client);
	AnimationDrawable frameAnimation =
	    (AnimationDrawable) pairImage.getBackground();
		frameAnimation.start();


	pairImage.setPadding(0, 0, 0, 0);
	}
public void onStep3(View v){
	step1.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
	step2.setTextColor(getResources().getColor(R.color.table_content_text_color_d));
	step3.setTextColor(getResources().getColor(R.color.table_content_text_color));
	pairImage.setBackgroundResource(R.anim.anim_sample_admin);
	AnimationDrawable frameAnimation =
	    (AnimationDrawable) pairImage.getBackground();
	frameAnimation.start();

	}
	/**
	 * Each tick: IPA_OK shows step 2 and stops polling; IPA_Admin_Start or GoAccess reschedules
	 * and restarts step 1; anything else stops polling and closes the screen unless the state is
	 * Auto_Paring.
	 */
	private Runnable timerRun_Count_Down = new Runnable() {
	      @Override
	      public void run() {
	    	  if(GlobalVar.ErrorStatus.equals("IPA_OK")){//IPA Process 
	    		  onStep2(null);
	    		  GoAccess = false;
	    		  MyApp.NowPage = "";
	    	  }else if(!(MyApp.NowState.equals("IPA_Admin_Start")||GoAccess)){
	    		  
	    		  if(!MyApp.NowState.equals("Auto_Paring")){
	    			  finish();
	    			  MyApp.State_ReStart = "true";
	    		  }
	    	  
	    	  }else{
	    		  mHandlerTime.postDelayed(timerRun_Count_Down, 1000);
	    		  onStep1(null);
	    	  }
	    	     	  
	      }
	    };
	 @Override
	  protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Results that come back with no Intent are ignored, so a request-110 success is forwarded
	    // only if it carries data.
	    if(data!=null){
	    switch(requestCode){
	    case 0:
	    	//Access Right Information
	    	GetAccess = (AccessData)data.getExtras().getSerializable(ACCESS_DATA_TOKEN); 
			// Fixed 16-byte pattern that selects the one-time label when the stored access bytes
			// match it exactly.
			byte[] once_access = new byte[]{0,1,0,0,0,1,0,0,0,0,0,0,(byte) 0x90, 0x19,0,0}; 
	    	try {
	    		// Reopens the database through the shared helper before saving the returned access
	    		// choice.
	    		helper = API_DBHelper.getInstance(this);
				W_db = helper.getWritableDatabase();
				AccessRight.SaveAccessRight(GetAccess,  "", "", "",  W_db);
				// Checked in order: the standard bytes give all_time, the fixed pattern gives
				// one_time, and any other value gives by_period.
				if(Arrays.equals(AccessRight.temp_AccessData, AccessRight.Std_AccessData)){
					tv_all_time.setText(R.string.all_time);
				}else if(Arrays.equals(AccessRight.temp_AccessData, once_access)){ 
					tv_all_time.setText(R.string.one_time);
				}
				else{ 
					tv_all_time.setText(R.string.by_period);
				}
				// Returns to the waiting state, clears ErrorStatus and schedules a poll tick so
				// the screen waits for pairing again.
				MyApp.NowState = "IPA_Admin_Start";
				GlobalVar.ErrorStatus ="";
				mHandlerTime.postDelayed(timerRun_Count_Down, 1000);
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    	break;
	   
	    case 110://paringsuccess
			// Passes return_home back to the caller and closes, so the caller can go on to its
			// home screen.
			if(resultCode==RESULT_OK){
				Intent result = new Intent();
				result.putExtra("return_home", true);
				setResult(RESULT_OK, result);
				finish();
			}
			break;
	    	
	    }
	    }
	 }
}
