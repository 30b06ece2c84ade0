/*
 * Shows and edits the parameter flags of one device, stored in the SQLite tables tbModalParam and
 * tbDeviceList and keyed by the DID string from the launching Intent. ReRun opens the database,
 * loads sync flags and the main-control and new-client state through Fill_DB, then loads
 * descriptions and values through API_SetProperty and binds MyAdapter to the list. Tapping a row
 * flips its value and shows the save button; SaveDB writes every row back in cursor order and then
 * recreates the activity. The shared fields RemoveChannel and RemoveDND link rows 1 and 2, so
 * turning one on greys out the other in getView. onStop closes the database and sets Refresh,
 * which onResume uses to decide whether to rebuild.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_SetProperty;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class ParamActivity_1 extends Activity{
	
	private ListView listView;
	private MyAdapter adapter;
	private API_DBHelper helper;
	/**
	 * Static, so one connection is shared by every instance. It is opened in ReRun and onResume
	 * and closed in onStop; SaveDB reopens it if it finds it closed.
	 */
	private static SQLiteDatabase W_db ;
	
	private int marginSize = 40;
	private int paddingTop = 10;
	private Drawable DELETE_Check;
	private Drawable DELETE_Uncheck;
	private int BODY_TEXT_COLOR;
	private CheckBox cbMute;
	/**
	 * One map per parameter row, built by getData and read by MyAdapter by list position.
	 */
	private List<HashMap<String, Object>> mData;
	/**
	 * ParamDesc, ParamVaule, SyncIcon and Original_Sync are parallel lists indexed by list
	 * position. Values are the codes "00", "01" or "02", and sync flags are "1" or "0".
	 */
	private List<String> ParamDesc = new ArrayList<String>(); 
	private List<String> ParamVaule = new ArrayList<String>();
	private List<String> SyncIcon = new ArrayList<String>();
	/**
	 * Holds the stored sync state, which drives the badge. SyncIcon starts equal to it and changes
	 * on a tap, so SaveDB can tell which rows were edited.
	 */
	private List<String> Original_Sync = new ArrayList<String>();
	private ImageView saveBtn;
	private boolean Refresh = false;
	private ImageView img_checkbox;
	private ImageView icon_sync_s;
	private TextView tv_tobe;
	/**
	 * Key for every query in this activity. Its first four characters select the row-1 rule in
	 * itemClicked.
	 */
	private String get_DID_Str="";
	private boolean RemoveChannel;
	private boolean RemoveDND;
	/**
	 * Both hold "0" or "1" and are written to SetEvent and NewClientEvent of tbDeviceList only
	 * when SaveDB runs.
	 */
	private String main_control = "";
	private String newClientEnable = "";
	ListView lv;
	ImageView ctv_main; 
	ImageView cbImg_new_client;
	/**
	 * Static, so ShowConfirm and onDestroy can dismiss a dialog left open by an earlier instance.
	 */
	private static CustomDialog dlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_param); 
		
	    // Replaces the default handler for every thread in the process, not just this screen. It
	    // logs only when GlobalVar.WriteDebug is "true", then finishes and ends the process with
	    // status 1.
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

	        @Override
	        public void uncaughtException(Thread thread, Throwable ex) {
	 
				String msg = ex.toString();			
				if (!(GlobalVar.WriteDebug ==null) && GlobalVar.WriteDebug.equals("true")) {
					//write debug message
					file_stream.writeText_continue(
							"Info", "log_monitor1.txt", "Uncatched Except- ParamActivity," +
									MyApp.mSDF.format(new Date(System.currentTimeMillis())) +"\n"+ msg, true);
				}
				finish();
				System.exit(1);
	        }
	    });
	    
		final Intent intent = getIntent();
    	if(intent != null){
    			get_DID_Str = intent.getStringExtra("DID");    			
    	}
    	ReRun();
    	
    };	

    public void setOnItemClickListener (SectionedListAdapter.onItemClickListener listener)
    {
    	
    }
    

    /**
     * getView attaches this listener to each row's mainButton, so v is the CheckedTextView and its
     * parent is the row, which gives the list position.
     */
    View.OnClickListener itemClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			  CheckedTextView ctv = (CheckedTextView) v; 

	              ctv.setChecked(!ctv.isChecked()); 
	              saveBtn.setVisibility(View.VISIBLE);

	              //Get index and changed the value, then refresh View
			      int position = listView.getPositionForView((View) v.getParent());	
			      // Any value other than "00", including "01" and "02", becomes "00". For example,
			      // "02" goes to "00" and "00" goes to "01".
			      if (ParamVaule.get(position).equals("00"))
			    	   ParamVaule.set(position, "01"); //need check if 02
			    
			      else
			    	  ParamVaule.set(position, "00");
			      
			      // Marks the row as edited; SaveDB compares this flag with Original_Sync to
			      // decide ParamSync.
			      SyncIcon.set(position, "1");
			    	  
			      // Rebuilt so the row's map carries the drawable key that matches its new value
			      // before the list redraws.
			      mData = getData( ParamDesc, ParamVaule);
			      ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

			      // For DIDs starting with "0200", a tap on row 1 sets RemoveChannel from row 1's
			      // new value, and a "02" in row 2 forces it true. For example, row 1 "00" and row
			      // 2 "02" give true.
			      if (get_DID_Str.substring(0, 4).equals("0200"))
			      {
					  if ( position == 1 )
					  {
						   if ( ParamVaule.get(position).equals("01"))
						   {
						    	RemoveChannel = true;
						   }
						   else
						   {
								RemoveChannel = false;
						   }
						  if ( ParamVaule.get(position+1).equals("02"))
						  {
								RemoveChannel = true;
						   }
					   }
			      }
				  // Unlike the rule above, this one applies to row 2 for every DID.
				  if ( position ==2)
				  {
					   if ( ParamVaule.get(position).equals("01"))
					    		RemoveDND = true;
					   else
							RemoveDND = false;
					   
				   }
			      
		

		}
    };
    
	View.OnClickListener onSaveClick = new View.OnClickListener()
	{
		public void onClick(View v) {
			// The button is hidden again because SaveDB ends in recreate, which rebuilds the
			// screen with no pending edits.
			saveBtn.setVisibility(View.INVISIBLE);
			SaveDB();
		}		
	};	
    
    /**
     * Each map gets the drawable under "n_ckButton" when the value is "00" and under "c_ckButton"
     * otherwise, so only one of the two keys exists. Value and SyncIcon need at least as many
     * entries as ParamDesc.
     */
    private List<HashMap<String, Object>> getData(List<String> ParamDesc, List<String> Value) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        //data_feed list veiw
        for (int i = 0; i < ParamDesc.size(); i++) {
             HashMap<String, Object> map = new HashMap<String, Object>();
             map.put("title", ParamDesc.get(i));
             map.put("value", Value.get(i));
             if (Value.get(i).equals("00"))
            	 map.put("n_ckButton", R.drawable.check_button_n);
             else
            	 map.put("c_ckButton", R.drawable.check_button_c);

             //show sync icon
             map.put("sync_icon", SyncIcon.get(i));

             list.add(map);
        }  
         
        return list;
   }
    
    
	public void showInfo(int position) {
		getData(null, null);       
    }
    
    /**
     * Renders rows by position from mData, ParamVaule, Original_Sync and the two Remove flags.
     * getItem and getItemId return constants.
     */
    public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int selectedItem;
		/**
		 * Loads the drawables and text color into fields of the outer activity, so building an
		 * adapter also sets that shared state.
		 */
		public MyAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
			mInflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			DELETE_Check = mContext.getResources().getDrawable(R.drawable.check_button_c);
			DELETE_Uncheck = mContext.getResources().getDrawable(R.drawable.check_button_n);
			BODY_TEXT_COLOR = mContext.getResources().getColor(R.color.table_content_text_color);
		}
		
		public int getCount() {
			return mData.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}
		
		/**
		 * Reuses recycled rows through a ViewHolder stored as the view's tag, so every attribute
		 * changed below must be reset on each bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null)
			{
				convertView = mInflater.inflate(
						R.layout.param_list_item, parent, false);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			
			// Reattached on every bind, because a recycled view may have been inflated for another
			// position.
			vh.mainButton.setOnClickListener(itemClicked);	
			
			// Only the last position gets the footer backgrounds; all other rows get the body
			// ones.
			if (getCount() == position + 1)
			{	
				vh.listItemBG.setBackgroundResource(R.drawable.list_footer_bg);
				vh.mainButton.setBackgroundResource(R.drawable.table_footer_bg);
			} else {
				vh.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
				vh.mainButton.setBackgroundResource(R.drawable.list_btn_bg);
			}
			
			vh.listItemBG.setPadding(0, 0, 0, 0);
			
			// The cast needs the parent of listItemBG in param_list_item to be a RelativeLayout.
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) vh.listItemBG.getLayoutParams();
		    lps.setMargins(0, 0, 0, 0);
		    vh.listItemBG.setLayoutParams(lps);
		    
			vh.mainButton.setTextColor(BODY_TEXT_COLOR);
			vh.mainButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Re-enabled on each bind, because a recycled view may have been disabled by the rules
			// below.
			vh.mainButton.setEnabled(true);
		    vh.mainButton.setPadding(marginSize, paddingTop, marginSize, paddingTop);
		    vh.tv_ParamTitle.setText(mData.get(position).get("title").toString());
		    
		    // The badge follows the stored flag in Original_Sync, not SyncIcon, so a tapped row
		    // shows "S" only after a save.
		    if (Original_Sync.get(position).equals("1"))
		    {
		    	vh.tv_sync.setText("S");
		    	vh.tv_sync.show();
		    }	
	    	else
		    {
			    vh.tv_sync.setText("S");
		    	vh.tv_sync.setVisibility(View.INVISIBLE);
		    }
		    // A "02" row matches neither branch, so its checkbox background is not set here.
		    if (ParamVaule.get(position).equals("01"))
		    {
		    	vh.cbImg.setBackgroundResource((Integer) mData.get(position).get("c_ckButton"));
		    }
		    
		    else if (ParamVaule.get(position).equals("00"))
		    {
		    	vh.cbImg.setBackgroundResource((Integer) mData.get(position).get("n_ckButton"));

		    }	
		    
		    // Runs before the RemoveChannel check. When row 1 is bound while both flags are true,
		    // RemoveChannel is cleared, so row 2 then renders at full alpha and the DND setting
		    // wins.
		    if (RemoveDND)
		    {
		    	   if ( position ==1)
		    	   {
		    		   vh.mainButton.setEnabled(false);
		    		   vh.tv_ParamTitle.setTextColor(vh.tv_ParamTitle.getTextColors().withAlpha(100));
		    		   RemoveChannel = false;
		    	   }
			    
		    }
	   		else
	   		{
	   			if ( position ==1)
	   			{
	   				vh.tv_ParamTitle.setTextColor(vh.tv_ParamTitle.getTextColors().withAlpha(255));    	   
	   			}
	   		}
	   		
		    
		    // The mirror rule: row 2 is disabled and RemoveDND is cleared.
		    if (RemoveChannel)
		    {
		    	   if ( position ==2)
		    	   {
		    		   vh.mainButton.setEnabled(false);
		    		   vh.tv_ParamTitle.setTextColor(vh.tv_ParamTitle.getTextColors().withAlpha(100));
		    		   RemoveDND = false;
		    	   }
		    }
			else
			{
				if ( position ==2)
				
					vh.tv_ParamTitle.setTextColor(vh.tv_ParamTitle.getTextColors().withAlpha(255));
			}
		    
		    // Row 0 is never dimmed by the rules above.
		    if (position == 0)
		    {
		    	   vh.tv_ParamTitle.setTextColor(vh.tv_ParamTitle.getTextColors().withAlpha(255));
		    }
		    
		    
			return convertView;
		}
	}
    
	public void onResume() {
		super.onResume();
		
		// Reopened on every resume because onStop closes it.
		W_db = helper.getWritableDatabase();
		// A rebuild needs State_ReStart to be non-null, and then either equal to "true" or Refresh
		// set by onStop. It is reset to "" afterwards, so the next resume does not rebuild again
		// because of it.
		if (!(MyApp.State_ReStart==null) && (MyApp.State_ReStart.equals("true") || Refresh))
		{
			ReRun();
			Refresh = false;
		}
		MyApp.State_ReStart = "";
		new API_AllActivity(ParamActivity_1.this);
	
	}	

	public void onDestroy() {
		if (dlg != null)
			dlg.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Setting Refresh here makes the next qualifying onResume reload everything from the database.
	 */
	public void onStop() {
		super.onStop();
		if (W_db !=null)
			W_db.close();
		Refresh = true;
	}
	
	
	/**
	 * Looks up a row's child views once per inflation; tv_sync wraps the tv_sync TextView in a
	 * BadgeView.
	 */
	private class ViewHolder {
		    View listItemBG;
		    CheckedTextView mainButton;
		    ImageView cbImg;
		    TextView sync_indicate;
		    ImageView sync_icon;
		    TextView tv_ParamTitle;
		    BadgeView tv_sync;	
		    
		    
		    public ViewHolder(View v)
		    {
		      listItemBG = v.findViewById(R.id.listItemBG);
		      mainButton = (CheckedTextView) v.findViewById(R.id.mainButton);
		      sync_indicate = (TextView) v.findViewById(R.id.sync_indicate);
		      sync_icon = (ImageView) v.findViewById(R.id.img_icon_sync);
		      tv_ParamTitle = (TextView) v.findViewById(R.id.tv_ParamTitle);
		      cbImg= (ImageView) v.findViewById(R.id.cbImg);
		      
		      tv_sync = new BadgeView(v.getContext(), (TextView) v.findViewById(R.id.tv_sync));
		    }
		  }

	/**
	 * Updates row i of tbModalParam with ParamVaule index i, taking the row's ID from column 5 of
	 * the cursor's current row. The cursor order must match the list order, with at least as many
	 * rows as values.
	 */
	private void SaveDB()
	{
		ContentValues data_param = new ContentValues();

		if (!W_db.isOpen())
			W_db = helper.getWritableDatabase();
		
		String selectQuery = " SELECT * FROM tbModalParam" + " where DID_Str=?";
		Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
		Param_cursor.moveToFirst();	
		byte[] zero = new byte[1];
		byte[] one = new byte[]{1};
		for (int i=0; i<ParamVaule.size();i++)
		{
			// Only "01" stores a one byte; "02" leaves the stored value as it is; "00" and any
			// other value store a zero byte and "00".
			if (ParamVaule.get(i).equals("01") && !ParamVaule.get(i).equals("02"))
			{
				data_param.put("Value",one);
				data_param.put("Value_Str", "01");
			}
			else if (ParamVaule.get(i).equals("02"))
			{
				// data_param is reused across iterations, so without these removals a "02" row
				// would receive the previous row's Value and Value_Str.
				data_param.remove("Value");
				data_param.remove("Value_Str");
			}
			else
			{
				data_param.put("Value",zero);
				data_param.put("Value_Str", "00");
			}
			
			// Once "1", ParamSync stays "1". For example, Original "0" with SyncIcon "1" writes
			// "1" and records it; Original "0" with SyncIcon "0" writes "0".
			if (Original_Sync.get(i).equals("1") || !SyncIcon.get(i).equals(Original_Sync.get(i)) )
			{
				data_param.put("ParamSync", "1");
				Original_Sync.set(i, "1");
			} else {
				data_param.put("ParamSync", "0");
				}
		
			W_db.update("tbModalParam", data_param, "DID_Str= ? and ParamID_Str = ?", new String[]{get_DID_Str, Param_cursor.getString(5)});
		    Param_cursor.moveToNext();		
		

		}		
		Param_cursor.moveToFirst();
		
		// Cleared so that no tbModalParam column is sent in the tbDeviceList update.
		data_param.clear();
		data_param.put("SetEvent", main_control);
		data_param.put("NewClientEvent", newClientEnable);
		
		W_db.update("tbDeviceList", data_param, "DID_Str= ? ", new String[]{get_DID_Str});
		
		Param_cursor.close();
		RemoveChannel = false;
		RemoveDND = false;
		
		// Runs onCreate again, so the screen reloads from the saved tables.
		recreate();
	}

	/**
	 * Reads each tbModalParam row of the device. Column 9 gives the sync flag, column 8 the value
	 * code, and the first byte of blob column 4 the mode. It then loads the two event settings
	 * from tbDeviceList.
	 */
	private void Fill_DB()
	{
		
		//Setting
		String selectQuery = " SELECT * FROM tbModalParam" + " where DID_Str=?";
		Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
		byte[] channel_mode = new byte[] {3};
		if (Param_cursor.getCount()!=0)
		{
			
			Param_cursor.moveToFirst();
			RemoveChannel = false;
			RemoveDND = false;
			for (int i=0; i<Param_cursor.getCount();i++)
			{
				if ( Param_cursor.getString(9).equals("1"))
				{
					// add(i, …) appends here only while the lists hold fewer than i entries.
					SyncIcon.add(i, "1");
					Original_Sync.add(i, "1");
				}
				else
				{
					SyncIcon.add(i, "0");
					Original_Sync.add(i, "0");	
				}
				
				// A match on row 0 or row 1 is overwritten by the row-1 check below, so it only
				// holds from row 2 onward.
				if ( (Param_cursor.getBlob(4)[0] == channel_mode[0]) && Param_cursor.getString(8).equals("02")) 
					RemoveChannel = true; //need syn to show disable
				
				if ( i == 1 )
				   {
						   if ( Param_cursor.getString(8).equals("01"))
						   	  RemoveChannel = true;
						   else
							  RemoveChannel = false;
						 
					}
				if ( i ==2)
				{
						   if ( Param_cursor.getString(8).equals("01"))
							   RemoveDND = true;
						   else
							   RemoveDND = false;
						   
				}

		    	Param_cursor.moveToNext();
		    }
			Param_cursor.close();
		}
			
		else
		{
       		// finish() does not stop this method; the tbDeviceList query below still runs.
       		finish();
		}
		
	
		//Main Control	
		selectQuery = "select SetEvent, NewClientEvent from tbDeviceList" + " where DID_Str= ?";
		Cursor feature_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str}); 
		if ( feature_cursor.getCount() > 0 ) 
		{
			feature_cursor.moveToFirst();
			 // A null value or anything other than "0" counts as enabled, so main_control becomes
			 // "1".
			 if ( feature_cursor.getString(0) != null && feature_cursor.getString(0).equals("0"))
			 {		 
			  	 ctv_main.setImageResource(R.drawable.check_button_n);
			  	 main_control = "0";
			 }			 
			 else
			 {
				 ctv_main.setImageResource(R.drawable.check_button_c);
				 main_control = "1";
			 }
			
			 if ( feature_cursor.getString(1) != null && feature_cursor.getString(1).equals("0"))
			 {		 
				 cbImg_new_client.setImageResource(R.drawable.check_button_n);
				 newClientEnable = "0";
			 }
			 else
			 {
				  cbImg_new_client.setImageResource(R.drawable.check_button_c);
				  newClientEnable = "1";
			 }
			 
		 }
		
		// Passes true so the loaded state is only drawn, not flipped.
		GetEventStatus(true);
		
		feature_cursor.close();
		
	}
	
	public void OnControlEvent(View v)
	{	
		// Passing false both redraws and inverts main_control. The change is only saved when the
		// save button runs SaveDB.
		GetEventStatus(false);
		saveBtn.setVisibility(View.VISIBLE);
	}
	
	public void OnNewClientClick(View v)
	{
		// Flips only the in-memory flag and image; tbDeviceList changes on save.
		if (newClientEnable.equals("1"))
		{
			cbImg_new_client.setImageResource(R.drawable.check_button_n);
			newClientEnable = "0";
		}
		else
		{
			cbImg_new_client.setImageResource(R.drawable.check_button_c);
			newClientEnable = "1";
		}	
		
		saveBtn.setVisibility(View.VISIBLE);
	}
	
	public void OnEnableClick(View v)
	{
		ShowConfirm("1", "Enable");
	}
	
	public void OnDisableClick(View v)
	{
		ShowConfirm("0", "Disable");
	}
	
	/**
	 * Writes SetEvent and NotifyFlag straight into every tbClientList row for this DID, without
	 * waiting for the save button.
	 */
	private void SetEventValue(String IsEnable)
	{
		ContentValues data_param = new ContentValues();		
		
		data_param.clear();
		data_param.put("SetEvent", IsEnable);
		data_param.put("NotifyFlag", IsEnable);
		
		W_db.update("tbClientList", data_param, "DID_Str= ? ", new String[]{get_DID_Str}); 
		
	}


	/**
	 * With justShow true it draws the current main_control. With false it draws the opposite state
	 * and stores it; for example, "1" becomes unchecked, the three rows become not clickable and
	 * dimmed to alpha 100, and main_control becomes "0".
	 */
	private void GetEventStatus(boolean justShow)
	{
		
		RelativeLayout rl_new_client_event = (RelativeLayout) findViewById(R.id.rl_new_client_event);
		RelativeLayout rl_enable_event = (RelativeLayout) findViewById(R.id.rl_enable_event);
		RelativeLayout rl_disable_event = (RelativeLayout) findViewById(R.id.rl_disable_event);
		
		TextView tv_new_client_event = (TextView) findViewById(R.id.tv_new_client_event);
		TextView tv_enable_eventt = (TextView) findViewById(R.id.tv_enable_event);
		TextView tv_disable_event = (TextView) findViewById(R.id.tv_disable_event);
		
		
		if (main_control.equals("1"))
		{	
			if (justShow)
			{
				ctv_main.setImageResource(R.drawable.check_button_c);
				
				rl_new_client_event.setClickable(true);				
				if ( newClientEnable.equals("0"))
					cbImg_new_client.setImageResource(R.drawable.check_button_n);
				else
					cbImg_new_client.setImageResource(R.drawable.check_button_c);
				cbImg_new_client.setAlpha(255);		
				tv_new_client_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(255));
				
				rl_enable_event.setClickable(true);				
				tv_enable_eventt.setTextColor(tv_enable_eventt.getTextColors().withAlpha(255));
				
				rl_disable_event.setClickable(true);				
				tv_disable_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(255));
			}
			else
			{
				ctv_main.setImageResource(R.drawable.check_button_n);	
				rl_new_client_event.setClickable(false);				
				if ( newClientEnable.equals("0"))
					cbImg_new_client.setImageResource(R.drawable.check_button_n);
				else
					cbImg_new_client.setImageResource(R.drawable.cb_enable_gray);
				cbImg_new_client.setAlpha(100);			
				tv_new_client_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(100));
				
				rl_enable_event.setClickable(false);				
				tv_enable_eventt.setTextColor(tv_enable_eventt.getTextColors().withAlpha(100));
				
				rl_disable_event.setClickable(false);				
				tv_disable_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(100));
				
				main_control = "0";
			} 	  	 
		}
		else
			
		{
			if (justShow)
			{
				ctv_main.setImageResource(R.drawable.check_button_n);				
				rl_new_client_event.setClickable(false);				
				if ( newClientEnable.equals("0"))
					cbImg_new_client.setImageResource(R.drawable.check_button_n);
				else
					cbImg_new_client.setImageResource(R.drawable.cb_enable_gray);
				cbImg_new_client.setAlpha(100);			
				tv_new_client_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(100));
				
				rl_enable_event.setClickable(false);				
				tv_enable_eventt.setTextColor(tv_enable_eventt.getTextColors().withAlpha(100));
				
				rl_disable_event.setClickable(false);				
				tv_disable_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(100));
			}
			else
			{
				ctv_main.setImageResource(R.drawable.check_button_c);				
				rl_new_client_event.setClickable(true);				
				if ( newClientEnable.equals("0"))
					cbImg_new_client.setImageResource(R.drawable.check_button_n);
				else
					cbImg_new_client.setImageResource(R.drawable.check_button_c);
				cbImg_new_client.setAlpha(255);			
				tv_new_client_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(255));
				
				rl_enable_event.setClickable(true);				
				tv_enable_eventt.setTextColor(tv_enable_eventt.getTextColors().withAlpha(255));
				
				rl_disable_event.setClickable(true);				
				tv_disable_event.setTextColor(tv_new_client_event.getTextColors().withAlpha(255));
				
				main_control = "1";
			}
		}
		
		//Change to Image
		if (main_control.equals("1"))
		{
			if ( newClientEnable.equals("1"))
			  cbImg_new_client.setImageResource(R.drawable.check_button_c);
			else
			  cbImg_new_client.setImageResource(R.drawable.check_button_n);
		}	
		
	}

	
	/**
	 * Closes any earlier dialog first. "Enable" selects the enable strings and any other Desc_Str
	 * the disable ones. Only the positive button writes SetValue, through SetEventValue.
	 */
	private void ShowConfirm(String SetValue, String Desc_Str){
	
		if (dlg !=null)
			dlg.dismiss();
		dlg = new CustomDialog(ParamActivity_1.this);
		dlg.show();
		dlg.setProgressBar(false);
		if (Desc_Str.equals("Enable"))
		{
			dlg.setTitleText(R.string.Tran_ConfirmSetEvent);
			dlg.setMessageText(R.string.Tran_ConfirmSetEvent_cont);
		}
		else
		{
			dlg.setTitleText(R.string.Tran_disConfirmSetEvent);
			dlg.setMessageText(R.string.Tran_disConfirmSetEvent_cont);		
		}
		dlg.setMessageICon(R.drawable.message_warning);
		
		dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener(){

			@Override
			public void onClick(boolean ischecked) {
				SetEventValue(SetValue);		
		        dlg.dismiss();

			}});
		    
			dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			   public void onClick(View v) {
				  dlg.dismiss();
			   }});
							
	}
	
	/**
	 * Order matters here. The database must be open before the queries, ctv_main and
	 * cbImg_new_client must be found before Fill_DB draws them, and mData must exist before the
	 * adapter is set, because getCount reads it.
	 */
	private void ReRun()
	{
		helper = new API_DBHelper(this);
		W_db = helper.getWritableDatabase();		
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		
		ctv_main =  (ImageView)findViewById(R.id.cbImg_main);
		cbImg_new_client = (ImageView) findViewById(R.id.cbImg_new_client);
		saveBtn = (ImageView) findViewById(R.id.rightMenuBtn);
		saveBtn.setImageResource(R.drawable.icon_save);
		saveBtn.setVisibility(View.INVISIBLE);
		saveBtn.setOnClickListener(onSaveClick);
		
		TextView ListParamTitle = (TextView)findViewById(R.id.subtitleText);
		ListParamTitle.setVisibility(View.GONE);
		
		String selectQuery = " SELECT * FROM tbDeviceList" + " where DID_Str=?";
		Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
		Device_cursor.moveToFirst();	
			
		// Runs before Fill_DB, which reads the tbModalParam rows for this DID.
		API_SetProperty.CheckModalTable(get_DID_Str, this, W_db);
		if (get_DID_Str !=null ) 
		{
			TextView title_txt = (TextView)findViewById(R.id.titleText);
	
			// Column 1 of the device row supplies the title; with no row, the title is left
			// unchanged.
			if (Device_cursor.getCount() > 0)
					title_txt.setText(Device_cursor.getString(1));
			
			Fill_DB();
		}
		else
		{
			finish();
		}
		ParamDesc = API_SetProperty.ParamDesTable(get_DID_Str, this);
		ParamVaule = API_SetProperty.ParamValue(get_DID_Str, W_db);
		
    	mData = getData( ParamDesc, ParamVaule);
    
    	//listView   Advanced Settings		
		adapter = new MyAdapter(this);
		listView = (ListView)findViewById(R.id.Param_dataList);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		
		Device_cursor.close();
	}
	
}
