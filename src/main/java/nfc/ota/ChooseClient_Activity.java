/*
 * Android screen for choosing the client account to hand lock access to. The client e-mail can be
 * typed, picked from the OnlyListData list, or filled from the stored user name. When Next is
 * pressed, GoLockList checks the entry and starts GetPublicKey on a worker thread. That thread
 * stores the fetched key data in static fields and posts a result code to MyHandler, which opens
 * OnlyListData with that data or updates the progress dialog. The database is opened in onCreate,
 * reopened in onResume and closed in onStop, and Setting greys out the known-client button when no
 * usable client rows exist.
 */
package nfc.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.MyButton;
import com.melrato.keybutler.OnlyListData;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.DB_Operation;
import nfc.api.general_fun.String_Byte;

public class ChooseClient_Activity extends Activity{
	private static byte[] EnSessionKey; 
	private static byte[] publicKey; 
	private static String FID_Str, ClientNM; 
	/**
	 * These static fields are written by the worker thread in GetPublicKey and read by MyHandler
	 * on the UI thread, so every instance of this screen shares them.
	 */
	private static AccountPublicInfo pubInfo; 
	private TextView mDisplayText; 
	/**
	 * Stays 0 when the launching intent has no INPUT_MODE extra; in that case the Next button is
	 * never wired.
	 */
	private int mode = 0; 
	private API_DBHelper helper; 
	private static SQLiteDatabase W_db;
	private Infos mInfos;
	private EditText email;
	private MyButton ClinetBtn;

	private static Handler mMsg;
    /**
     * Static so that MyHandler and onDestroy see the same dialog that GoLockList created.
     */
    private static CustomDialog dlg;
    public static final  String INPUT_MODE = "input_mode";
    public static final int MODE_Client_Email = 1;
    
    View.OnClickListener onNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoLockList();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_choose_client);
		
        findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
        findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        
		helper = new API_DBHelper(this); 
		W_db = helper.getWritableDatabase();
		mDisplayText = (TextView) findViewById(R.id.titleText);
		email=(EditText) findViewById(R.id.email);
		ClinetBtn = (MyButton) findViewById(R.id.ClinetBtn);
		
		Intent i = getIntent();
        if (i != null) {
            mode = i.getIntExtra(INPUT_MODE, 0);
            // Only MODE_Client_Email turns the right menu button into a Next button that calls
            // GoLockList.
            if (mode==MODE_Client_Email)
            {
            	ImageView NextBtn = (ImageView) findViewById(R.id.rightMenuBtn);
        		NextBtn.setImageResource(R.drawable.icon_next);
        		NextBtn.setOnClickListener(onNextClick);
            	mDisplayText.setText(R.string.UI_OTA_access);
            }
        }
	}
	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();

		mInfos = Infos.singleton(this);
		// onStop closes this database, so a screen returning to the foreground must open it again
		// before Setting queries it.
		if(!W_db.isOpen()){
			W_db=helper.getWritableDatabase();
		}
		Setting();
		
	}
	@Override
	public void onStop(){
		if (W_db!=null){
			// Closing here pairs with the reopen in onResume.
			W_db.close();
			super.onStop();
		}	
	}
	
	@Override 
	protected void onDestroy ()
    {
    	// A dialog still showing is dismissed before the activity goes away, so its window is not
    	// left attached to a dead activity.
    	if (dlg!=null && dlg.isShowing())
    	{
    		dlg.dismiss();
    		dlg=null;
    	}
    	super.onDestroy();
    }

	public void onKnow_Client(View v) 
	{ 
	    // Request code 0 is the one onActivityResult reads the picked "Account" extra back from.
	    Intent i=new Intent(this,OnlyListData.class); 
	    i.putExtra("input_mode", 8);
	    startActivityForResult(i,0); 
	} 
	public void onPhone_Contact(View v) 
	{ 
		DB_Operation db_UserNM=new DB_Operation(this);
	    // This acts as a toggle: an empty field is filled from the stored user name, and a
	    // non-empty field is saved as the new user name.
	    if (email.getText().toString().trim().equals("")){
	    	String userNM=db_UserNM.GetUserNM();
	    	email.setText(userNM);
	    }
	    else{
	    	db_UserNM.SetUserNM(email.getText().toString().trim()); 
	    }
	} 
	
	private void GoLockList()
    {
		// There are four outcomes: not registered, the user's own address, a non-empty other
		// address that starts the lookup, or an empty field, which does nothing.
		if (mInfos.hasEmail()) {
			// the client's e-mail must differ from the user's own
			if (mInfos.getEmail().equals(email.getText().toString().trim()))
			{
				dlg = new CustomDialog(this);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_OTA_illeagalMail);
				dlg.setMessageText(R.string.UI_OTA_illeagalMail_cont);
			}
			else if (!email.getText().toString().trim().equals(""))
        	{
				// The handler is built on the UI thread, so handleMessage runs there. It cannot
				// run before this method returns, which means dlg is already assigned when the
				// reply is handled.
				mMsg = new MyHandler(this);
				GetPublicKey(email.getText().toString().trim(),mMsg,this);
				dlg = new CustomDialog(this);
				dlg.show();
				dlg.setProgressBar(true);
				dlg.setTitleText(R.string.connecting);
				dlg.setMessageText(R.string.please_wait);
        	}
    	} 
		else
    	{
    		dlg = new CustomDialog(this);
    		dlg.show();
    		dlg.setProgressBar(false);
    		dlg.setTitleText(R.string.UI_OTA_NotRegister);
    		dlg.setMessageText(R.string.UI_OTA_NotRegister_cont);
    	}
    }
	
	 @Override 
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		     super.onActivityResult(requestCode, resultCode, data); 
	 
		     // Returns early when the picker finishes without handing back an intent.
		     if (data==null) 
		       return; 
		 
		     switch (requestCode) { 
		     case (0) : { 
		       
		       String email_str= (String) data.getExtras().get("Account"); 
		       email.setText(email_str);
		       
		       break; 
		     } 
		     } 
	 } 
	 
	 class MyHandler extends Handler	{

	        private Context mContext;

	        public MyHandler(Context context) {
	            mContext = context;
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            // The codes come from GetPublicKey: 1 means the key was found, 2 means the address
	            // was rejected, and 0 covers every other result.
	            switch (msg.what) {
	                case 1:
	                    Intent i=new Intent(mContext, OnlyListData.class); 
	                    i.putExtra("input_mode", 7);
	                    i.putExtra("email_mode", email.getText().toString().trim());
	                    // These values come from the static fields that GetPublicKey filled just
	                    // before it sent code 1.
	                    i.putExtra("PublicKey", publicKey); 
	            		i.putExtra("SeesionKey", EnSessionKey); 
	            		i.putExtra("FID_Str", FID_Str); 
	            		i.putExtra("ClientNM", ClientNM);
	            		
	            		Bundle bundle = new Bundle();
	            	    bundle.putSerializable("AccountPublicInfo", pubInfo);	
	                    i.putExtras(bundle);
	                    
	                    startActivity(i); 
	               
	                    if (dlg!=null && dlg.isShowing())
		            	{
		            		dlg.dismiss();
		            		dlg=null;
		            	}
	                    break;
	                case 2:
	                	// dlg may already be null if onDestroy ran first.
	                	if (dlg==null) break;
	                	dlg.setProgressBar(false);
	                	dlg.setTitleText(R.string.UI_OTA_NoValid);
	                	dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
	                    break;
	                case 0:
	                    if (dlg!=null && dlg.isShowing())
		            	{
		            		dlg.dismiss();
		            		dlg=null;
		            	}
	                    break;
	            }
	            super.handleMessage(msg);
	        }

	    }
	 
	    private static void GetPublicKey(final String Email,final Handler mMsg,final Context mContext)
	    {

	    	new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	
	                    // The network lookup runs off the main thread, because Android refuses
	                    // network access on the UI thread.
	                    ResultWithData<AccountPublicInfo> rd = AccountApi.getPublicInfo(Email);
	                    pubInfo=rd.data;
	                    // A new Message has what = 0, so CONNECTION_FAILED, SERVER_CRASHED and any
	                    // other result just make the handler close the dialog.
	                    Message m = new Message();
	                    if (rd.result == Result.SUCCESS) {
	                        m.what = 1;
	                        publicKey=rd.data.publicKey;
	                        FID_Str=rd.data.FID;
	                        ClientNM=rd.data.username;
	                        
	                    } else if (rd.result == Result.REQUEST_DATA_INVALID) {
	                        m.what =2;
	                    } else if (rd.result == Result.CONNECTION_FAILED) {
	                    } else if (rd.result == Result.SERVER_CRASHED) {
	                    }
	                    mMsg.sendMessage(m);

	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }).start();
	    }
	
	    private void Setting() 
	    {
	    	// Only the first row of tbSecurity is read, so at least one row must exist before this
	    	// screen resumes.
	    	Cursor cursor_param=W_db.rawQuery("select FID from tbSecurity", null);
			cursor_param.moveToFirst();
			byte[] MyFID=cursor_param.getBlob(0);
			String MyFID_Str= String_Byte.bytArrayToHex(MyFID);
			cursor_param.close();
			// Selects clients that have an e-mail, are not of card type P or F, are not this
			// device's own FID, and own a lock listed as not hidden with a nonzero Otp1. The GROUP
			// BY keeps one row per FID.
			String selectQuery="SELECT * FROM tbClientList where SN_Str<>'00' and Email<> ''  and IsCard <> 'P' and IsCard <>'F' " +
					" and FID_Str<> '"+MyFID_Str+"' " +
					"and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')  group by FID_Str";
			
			// no known clients: disable the client button
			Cursor cursor_email = W_db.rawQuery(selectQuery, null);
			// With no matching client, the known-client button is dimmed and made unclickable.
			// Nothing in this class turns it back on.
			if (cursor_email.getCount()==0)
			{
				ClinetBtn.setAlpha(100);
				ClinetBtn.setTextColor(ClinetBtn.getTextColors().withAlpha(100));
				ClinetBtn.setClickable(false);
			}
			cursor_email.close();
	    }
}
