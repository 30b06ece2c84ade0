/*
 * Shows firmware-update progress for one lock, named by the "DID" extra, on a progress bar and a
 * percent label. onCreate resets the shared DownLoadFile counters and starts a background thread.
 * Every half second that thread turns DownLoadFile.intNextSN and PackageQty into a percentage and
 * posts a UI update through mHandlerTime. This screen only reads those counters and never advances
 * them. When the value reaches 100, the update step runs the lock claim, OTA sync and event
 * handling. MyApp.NowState and GlobalVar.ErrorStatus act as shared flags that the lifecycle
 * callbacks read and rewrite.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.DownLoadFile;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;
import nfc.ota.ClaimLock;
import nfc.ota.OTA_Sync;

public class FW_UpdateActivity extends Activity
{	
	private static SQLiteDatabase W_db;	
	private API_DBHelper helper;
	/**
	 * These views are static so the posted runnables can reach them; each onCreate replaces them
	 * with the new screen's views.
	 */
	private static ProgressBar fw_bar;
	private static TextView percent;
	private String get_DID_Str = "";
	/**
	 * The polling thread and the posted UI runnables both write this without locking; it drives
	 * both the loop condition and the displayed text.
	 */
	static int ProgressStatus = 0;	
	static int KeepProgress = 0;
	private TextView mDisplayText;
	private MyButtonMB DownLoadBtn;
	static Handler mHandlerTime = new Handler();
	/**
	 * Volatile so the polling thread sees the stop request that onDestroy sets on the main thread.
	 */
	private volatile boolean mPollStop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.only_text_page);
		
		helper = API_DBHelper.getInstance(this);
		W_db = helper.getWritableDatabase();  
		
		Intent i = getIntent();
		if(i!=null)
		{   
			get_DID_Str = i.getStringExtra("DID");  
		}
		
		GlobalVar.DID_Get_Str = get_DID_Str;  
		
		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
    	Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
    	Device_cursor.moveToFirst(); 
    	
    	if(Device_cursor.getCount()>0)
    	{
    		TextView tv_LocklNM = (TextView) findViewById(R.id.titleText);
    		tv_LocklNM.setText(Device_cursor.getString(1));    		
    	}      
		
		findViewById(R.id.rightMenuBtn ).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep ).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn ).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep ).setVisibility(View.INVISIBLE);
		
		mDisplayText = (TextView) findViewById(R.id.displayText);
		mDisplayText.setText(R.string.Tran_FW_Step2);
		
		DownLoadBtn = (MyButtonMB)findViewById(R.id.DownLoadBtn);
		DownLoadBtn.setVisibility(View.GONE);

		MyApp.NowState = "StartFW";		
		// Zeroing the counters makes the poller skip the percentage math while PackageQty is 0, so
		// it shows 0 % until a download sets them.
		DownLoadFile.intNextSN = 0;
		DownLoadFile.PackageQty = 0;
		ProgressStatus = 0;		
				
		percent = (TextView) findViewById(R.id.percent);	        
        percent.setVisibility(View.VISIBLE);
        
		fw_bar = (ProgressBar) findViewById(R.id.fw_bar);	
		fw_bar.setVisibility(View.VISIBLE);
		fw_bar.setMax(100);
		fw_bar.setProgress(ProgressStatus);		
		percent.setText(Integer.toString(ProgressStatus)+" %");
		
		// Holds the shared wake lock while this screen lives; onDestroy releases it when the same
		// field is non-null.
		if(OnlyTextMessage.wl!=null)
		{
			OnlyTextMessage.wl.acquire();
		}		
	
		new Thread(new Runnable() 
		{
			public void run() 
			{								
				boolean Update2nd = false;
				boolean IsStart = false;
			
				// Polling ends once progress reaches 100 or the screen is destroyed. A "NotInFW"
				// error resets it to 0, which keeps the loop running.
				while (ProgressStatus<100 && !mPollStop)				
				{			
					if(DownLoadFile.PackageQty!=0)
					{	
						// The first nonzero intNextSN picks the scaling only once: above 500
						// selects Update2nd, otherwise the plain doubling is used.
						if(IsStart==false&&DownLoadFile.intNextSN>0)
						{
							IsStart = true;
							
							if(DownLoadFile.intNextSN>500)
							{
								Update2nd = true;
							}
							else
							{
								Update2nd = false;
							}							
						}
							
						// Integer percent of packages, e.g. 300 of 1000 gives 30, shown doubled as
						// 60; with Update2nd, 800 of 1000 gives 80, then (80-50)*2 = 60.
						ProgressStatus = (DownLoadFile.intNextSN*100)/DownLoadFile.PackageQty;	
						if(IsStart==true)
						{
							if(Update2nd==true)
							{	
								ProgressStatus = (ProgressStatus-50)*2;	
							}
							else
							{
								ProgressStatus = ProgressStatus*2;
							}	
						}						
					}					
							
					// In doubled mode, 100 % of packages yields 200, which is clamped to 100; any
					// other value of 100 or more also ends the loop.
					if(ProgressStatus==200)
					{
						ProgressStatus=100;
					}
					
					// With Update2nd, a package percent below 50 goes negative, e.g. 40 gives -20,
					// and is shown as 0.
					if(ProgressStatus<0)
					{
						ProgressStatus=0;	
					}
					
					try 
					{						
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{							
						e.printStackTrace();
					}	
					
					// Posting moves the view changes onto mHandlerTime's looper; the runnable
					// reads ProgressStatus when it runs, not when it was posted.
					mHandlerTime.post(new Runnable() 
					{
						public void run() 
						{
							// Updates still queued when the screen is destroyed are dropped here.
							if(mPollStop)
							{
								return;
							}
							fw_bar.setProgress(ProgressStatus);
							percent.setText(Integer.toString(ProgressStatus)+" %");
							
							// A value of 0 keeps the step-2 text; 100 or more runs the completion
							// calls below.
							if(ProgressStatus<100&&ProgressStatus>0)
							{		
								mDisplayText.setText(R.string.Tran_FW_Step3);
								GlobalVar.ErrorStatus = "";
							}
							else if(ProgressStatus>=100)
							{						
								mDisplayText.setText(R.string.Tran_FW_Success);
								MyApp.NowState = "";
								GlobalVar.ErrorStatus = "";								
								ClaimLock.Prepare_ClaimLock(FW_UpdateActivity.this, false);
								OTA_Sync.OTA_Sync_Client(FW_UpdateActivity.this, get_DID_Str);								
								API_General_Fun.Event_Handle(get_DID_Str, true,FW_UpdateActivity.this);
							}
							
							if(GlobalVar.ErrorStatus.equals("NotInFW"))
							{
								ProgressStatus = 0;
								mDisplayText.setText(R.string.UI_Not_InFW_content_1);								
							}
						}
					});						
				}
			}				
		}).start();
	}	

	@Override
    public void onResume() 
	{
        super.onResume();	 
        
        helper = API_DBHelper.getInstance(this);
    	W_db = helper.getWritableDatabase();        
        
        // Restores the update flag on return, because onStop rewrites it to KeepUpdate or clears
        // it.
        if(ProgressStatus<100)
		{
        	MyApp.NowState = "StartFW";        	
		}
		else
		{
			MyApp.NowState = "";
		}
		
		if(MyApp.NowState.equals("FW_Done"))
		{
			MyApp.NowState = "";
			this.finish();
		}
		
		file_stream.writeText_continue("Info","StartFW.txt","FW_Resume:"+ MyApp.NowState + "\n",true);		
    }

	@Override
    public void onPause() 
	{
        super.onPause();		        
    }
	
	@Override
    public void onStop() 
    {
        super.onStop(); 
       
        // The database closed here is reopened by onResume on return.
        if (W_db != null)
        {
        	W_db.close();  
        }
        
        file_stream.writeText_continue("Info","StartFW.txt","FW_Stop_1:"+ MyApp.NowState + "\n",true);
        
        // NowState becomes KeepUpdate unless it was NotUpdate, which is cleared to the empty
        // string; both the old and new values are logged.
        if(!MyApp.NowState.equals("NotUpdate"))
        {        	
        	MyApp.NowState = "KeepUpdate"; 
        }
        else
        {
        	MyApp.NowState = ""; 
        }
        
        file_stream.writeText_continue("Info","StartFW.txt","FW_Stop_2:"+ MyApp.NowState + "\n",true);
    }
	
	@Override
    public void onDestroy() 
    {
        super.onDestroy();          
                
        if (W_db != null)
		{
			W_db.close();
		}
        
        // Ends the polling loop and makes any queued UI updates return early.
        mPollStop = true;
        
        MyApp.NowPage = "";
        MyApp.NowState = "";
        GlobalVar.BlockSync = false; 
        
        if(OnlyTextMessage.wl!=null)
		{
			OnlyTextMessage.wl.release();
		}
        
        file_stream.writeText_continue("Info","StartFW.txt","FW_Destroy:"+ MyApp.NowState + "\n",true);
    }
}
