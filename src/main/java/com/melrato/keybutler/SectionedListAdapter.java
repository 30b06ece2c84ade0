/*
 * Adapts a list of sections for a ListView, giving each section one header row followed by one row
 * per item, with each section's last item styled as a footer. getView maps a position to its
 * section and item through getSelectedSectionData, resets the recycled ViewHolder, styles the row
 * as a header or a body row, adds lock battery, sync and OTA details, then picks the visible
 * button and calls updateIconMode for the left icon and the delete-mode check mark. When
 * actionMode is 2, the check state of each row lives in Check_List, indexed by list position.
 * updateIconMode and the itemClicked handler both write it, and itemClicked reports each toggle to
 * onItemClickListener. setSectionList must run before rows are drawn, since Check_List is sized
 * from the row count at that moment.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class SectionedListAdapter extends BaseAdapter {
	
    /**
     * Values of BaseItemData.itemDataType; updateIconMode picks the left icon from them, and the
     * header rows built by getSelectedSectionData use -1.
     */
    public static final int IDT_USER = 0;
    public static final int IDT_ADMIN_LOCK = 1;
    public static final int IDT_GUEST_LOCK = 2;
    public static final int IDT_DELETED_USER = 3;
    public static final int IDT_ADMIN_DELETE = 4;
    public static final int IDT_USER_C = 5;
    public static final int IDT_USER_M = 6;
    public static final int IDT_USER_P = 7;
    public static final int IDT_USER_F = 8;
    public static final int IDT_USER_2 = 9;
    public static final int IDT_DELETED_USER_C = 10;
    public static final int IDT_DELETED_USER_M = 11;
    public static final int IDT_DELETED_USER_P = 12;
    public static final int IDT_DELETED_USER_F = 13;
    public static final int IDT_DELETED_USER_2 = 14;
    public static final int IDT_Modal_0 = 15;
    public static final int IDT_Modal_1 = 16;
    public static final int IDT_Modal_2 = 17;
    public static final int IDT_Modal_3 = 18;
    public static final int IDT_Modal_4 = 19;
    public static final int IDT_Modal_5 = 20;
    public static final int IDT_Modal_6 = 21;
    public static final int IDT_USER_OTA = 22;
    public static final int IDT_DELETED_USER_OTA = 23;
    public static final int IDT_USER_Question = 24;
    public static final int IDT_DELETED_USER_Question = 25;
    private final int IDT_DUMMY = -1;

    /**
     * These are in the same order as batteryDrawableArray, so LockItemData.batteryType is used
     * directly as the array index and must stay within 0 to 5.
     */
    public static final int BATTERY_UNKNOWN = 0;
    public static final int BATTERY_ZERO = 1;    
    public static final int BATTERY_33 = 2;
    public static final int BATTERY_66 = 3;
    public static final int BATTERY_FULL = 4;
    public static final int BATTERY_NONE = 5;
    
    private final int HEADER_TEXT_COLOR;
    private final int BODY_TEXT_COLOR;
    private final Drawable DELETE_BTN;
    private final Drawable GENERAL_BTN;
    private final String GIN_INDICATOR;
    /**
     * Not final because getView replaces it for each body row from DID_modal before it calls
     * updateIconMode, which reads it for user and lock types.
     */
    private Drawable LOCK_BTN; 
    private final Drawable DELETE_MARK_C;
    private final Drawable DELETE_MARK_M;
    private final Drawable DELETE_MARK_P;
    private final Drawable DELETE_MARK_F;
    private final Drawable DELETE_MARK_2;
    private final Drawable DELETE_MARK_OTA;
    private final Drawable DELETE_MARK_Question;
    private final Drawable MARK_C;
    private final Drawable MARK_M;
    private final Drawable MARK_P;
    private final Drawable MARK_F;
    private final Drawable MARK_2;
    private final Drawable MARK_OTA;
    private final Drawable MARK_Question;
    private final Drawable iModal_0;
    private final Drawable iModal_1;
    private final Drawable iModal_2;
    private final Drawable iModal_3;
    private final Drawable iModal_4;
    private final Drawable iModal_5;
    private final Drawable iModal_6;
    private final Drawable DELETE_Check;
    private final Drawable DELETE_Uncheck;
    private Context mContext;
    private int marginSize;
	private Drawable[] batteryDrawableArray;
	private LayoutInflater mInflater;
	private onItemClickListener mListener;
	private onLongItemClickListener mLong_Listener;
	private onDeleteModeListener mDelListener;
	/**
	 * Row kinds stored in SelectedSectionData.itemType; getSelectedSectionData marks the last item
	 * of a section as TYPE_FOOTER, which gets its own background.
	 */
	private int TYPE_HEADER = 0;
	private int TYPE_GENERAL = 1;
	private int TYPE_FOOTER = 2;
	/**
	 * 2 means delete mode (see getDeleteMode); updateIconMode also resets DataIndex to -1 when
	 * this is 1.
	 */
	private int actionMode = 0;
	/**
	 * Chosen in setSectionList from the type of the first item of the first section, and then
	 * applied to every body row.
	 */
	private boolean showBattery = false;
    private ArrayList<SectionData> sectionsList = new ArrayList<SectionData>();
    /**
     * paddingTop is replaced by a dimension in the constructor, while paddingBottom and marginLeft
     * keep these raw pixel values.
     */
    private int paddingTop=10;
    private int paddingBottom=10;
    private int marginLeft = 10;
    /**
     * List position of the last row clicked in delete mode, worked out in itemClicked.
     */
    private int DataIndex = -1;
    /**
     * Compared with "FW_Update" in updateIconMode to hide the enter icon on every row.
     */
    private String activity_select = "";
    private CheckMatrixList Check_List = new CheckMatrixList();
    
    /**
     * Per-row check state for delete mode, indexed by list position.
     */
    public class CheckMatrixList {
    	ArrayList<Integer> Record_DB = new ArrayList<Integer>(); // 1 once the default check state of a row has been applied
    	ArrayList<Integer> Record_Now = new ArrayList<Integer>(); // current check state of each row
    }
	
    /**
     * Loads every color, string, dimension and drawable once, so getView only hands out shared
     * references.
     */
    public SectionedListAdapter(Context c,String activity_mode) {
        activity_select = activity_mode;
    	mContext= c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BODY_TEXT_COLOR = mContext.getResources().getColor(R.color.table_content_text_color);
        HEADER_TEXT_COLOR = mContext.getResources().getColor(R.color.table_header_text_color);
        DELETE_BTN = mContext.getResources().getDrawable(R.drawable.check_button);
        GENERAL_BTN = mContext.getResources().getDrawable(R.drawable.enter_btn);
        GIN_INDICATOR = mContext.getResources().getString(R.string.gin_indicator);
        marginSize = mContext.getResources().getDimensionPixelOffset(R.dimen.table_content_margin_large);
        paddingTop = mContext.getResources().getDimensionPixelOffset(R.dimen.table_content_margin_small);
        LOCK_BTN = mContext.getResources().getDrawable(R.drawable.icon_admin_lock);
        DELETE_MARK_C = mContext.getResources().getDrawable(R.drawable.icon_card_20);
        DELETE_MARK_M = mContext.getResources().getDrawable(R.drawable.icon_phone_20);
        DELETE_MARK_P = mContext.getResources().getDrawable(R.drawable.icon_password_20);
        DELETE_MARK_F = mContext.getResources().getDrawable(R.drawable.icon_finger_20);
        DELETE_MARK_2 = mContext.getResources().getDrawable(R.drawable.icon_p2p_20);
        DELETE_MARK_OTA = mContext.getResources().getDrawable(R.drawable.icon_ota_20);
        DELETE_MARK_Question = mContext.getResources().getDrawable(R.drawable.icon_question_30);
        MARK_C = mContext.getResources().getDrawable(R.drawable.icon_card);
        MARK_M = mContext.getResources().getDrawable(R.drawable.icon_phone);
        MARK_P = mContext.getResources().getDrawable(R.drawable.icon_password);
        MARK_F = mContext.getResources().getDrawable(R.drawable.icon_finger);
        MARK_2 = mContext.getResources().getDrawable(R.drawable.icon_p2p);
        MARK_OTA = mContext.getResources().getDrawable(R.drawable.icon_ota);
        MARK_Question = mContext.getResources().getDrawable(R.drawable.icon_question);
        iModal_0 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock);
        iModal_1 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0100);
        iModal_2 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0200);
        iModal_3 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0300);
        iModal_4 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0400);
        iModal_5 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0500);
        iModal_6 = mContext.getResources().getDrawable(R.drawable.icon_admin_lock_0410);
        DELETE_Check = mContext.getResources().getDrawable(R.drawable.check_button_c);
        DELETE_Uncheck = mContext.getResources().getDrawable(R.drawable.check_button_n);
    }
    
    /**
     * A null input is ignored and the previous list is kept; an empty list leaves showBattery and
     * batteryDrawableArray as they were.
     */
    public void setSectionList(ArrayList<SectionData> input) {
        if (input!=null) {
        	sectionsList = input;
            if(sectionsList.size()>0){
            	// Check_List holds one slot per list row, headers included. It is indexed by
            	// list position in updateIconMode and in the click handler.
            	for(int i=0;i<getCount();i++){
            		// add(i, 0) appends here because i always equals the list's current size; with
            		// sections of sizes 2 and 3, getCount is 7 and seven zeros go into each list.
            		Check_List.Record_DB.add(i,0);
            		Check_List.Record_Now.add(i,0);
            	}
            }
            // The battery drawables are loaded only when the first item is a LockItemData, so
            // batteryDrawableArray stays null until such a list arrives.
            if (sectionsList.size()>0 && sectionsList.get(0).dataList.size()>0) {
            	if (LockItemData.class.isInstance(sectionsList.get(0).dataList.get(0))) {
            		showBattery = true;
                	batteryDrawableArray = new Drawable[]{
                			mContext.getResources().getDrawable(R.drawable.battery_q),
                			mContext.getResources().getDrawable(R.drawable.battery_1),
                			mContext.getResources().getDrawable(R.drawable.battery_2),
                			mContext.getResources().getDrawable(R.drawable.battery_3),
                			mContext.getResources().getDrawable(R.drawable.battery_4),
                			mContext.getResources().getDrawable(R.drawable.table_bg)
                	};
            	} else {
            		showBattery = false;
            	}
            }
        }
    }
    public void setOnItemClickListener(onItemClickListener listener) {
        mListener = listener;
    }
    public void setOnLongItemClickListener(onLongItemClickListener listener) {
        mLong_Listener = listener;
    }
    public void setOnDeleteModeListener(onDeleteModeListener listener) {
        mDelListener = listener;
    }
    
	/**
	 * Each section counts its items plus one header row; sections of sizes 2 and 3 give 3 + 4 = 7
	 * rows.
	 */
	public int getCount() {
		int totalCount = 0;
		for (SectionData section : sectionsList) {
			totalCount += section.dataList.size() + 1;
		}
		return totalCount;
	}
	/**
	 * Returns the position itself; callers get the row's data from the SelectedSectionData tag,
	 * not from here.
	 */
	public Object getItem(int arg0) {
		return arg0;
	}
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * Rows are recycled, so every view the body might change is first reset to a known state below
	 * before the row is styled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder)convertView.getTag();
		}
		
		// Listeners are cleared first so a recycled header row does not keep the click handlers of
		// an earlier body row.
		vh.listItemBG.setOnClickListener(null);
        vh.listItemBG.setOnLongClickListener(null);
		SelectedSectionData selectedData = getSelectedSectionData(position);
		boolean FixCheck = false;
		boolean ClientDelete = false;
		boolean ClientGhoast = false;
		boolean Float = false;

		// item_OTA_delete must be non-null. "D" sets only FixCheck, "E" sets FixCheck and
		// ClientDelete, "G" sets FixCheck and ClientGhoast, "F" sets Float, and any other value,
		// including the empty string given to header rows, leaves all four false.
		if(selectedData.item.item_OTA_delete.equals("D")){
			FixCheck = true;
		}else if(selectedData.item.item_OTA_delete.equals("E")){
			FixCheck = true;
			ClientDelete = true;
		}else if(selectedData.item.item_OTA_delete.equals("G")){
			FixCheck  = true;
			ClientGhoast = true;
		}else if(selectedData.item.item_OTA_delete.equals("F")){//float deleted
			Float = true;
		}
        // The tag is what itemClicked and LockHideClicked read back to learn which section and
        // item were touched.
        vh.listItemBG.setTag(selectedData);
        vh.mainButton.setText(selectedData.item.itemString);
        vh.CentralButton.setText(selectedData.item.itemString);
        vh.title_btn.setText(selectedData.item.itemString);
		vh.title_btn.setVisibility(View.GONE);

		vh.batteryInfo.setVisibility(View.GONE);
		vh.sync_indicate.setVisibility(View.GONE);
		vh.sync_icon.setVisibility(View.GONE);
		vh.mute_icon.setVisibility(View.GONE);
		vh.OTA_icon.setVisibility(View.GONE);
		vh.customer_icon.setVisibility(View.GONE);
		vh.btn_enter.setVisibility(View.GONE);
		vh.circle_bar.setVisibility(View.GONE);
		vh.edt_Delete.setVisibility(View.GONE);
		// FW_version keeps item_NewVer as its text even on header rows, where it is hidden; the
		// checks near the end of getView test that text.
		vh.FW_version.setVisibility(View.VISIBLE);
		vh.FW_New.setGravity(Gravity.CENTER_VERTICAL);
		vh.FW_version.setText(selectedData.item.item_NewVer);
		vh.FW_New.setText(selectedData.item.item_NewVer);
		vh.sync_indicate.setText(selectedData.item.itemSyncDate);
        vh.badge.setVisibility(View.GONE);
        vh.unRead.setVisibility(View.GONE);
        
        // Header rows show the section name only in title_btn; mainButton and CentralButton are
        // emptied and disabled, and the top margin separates the header from the section above.
        if (selectedData.itemType == TYPE_HEADER) { //header
        	vh.listItemBG.setBackgroundResource(R.drawable.list_header_bg);

			vh.FW_version.setVisibility(View.GONE);
			vh.FW_New.setVisibility(View.GONE);
			vh.LL_ShowRead.setVisibility(View.GONE);
			vh.listItemBG.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) vh.listItemBG.getLayoutParams();
			lps.setMargins(0, marginSize, 0, 0);
			vh.listItemBG.setLayoutParams(lps);

			vh.mainButton.setTextColor(HEADER_TEXT_COLOR);
			vh.CentralButton.setTextColor(HEADER_TEXT_COLOR);
			vh.mainButton.setGravity(Gravity.CENTER);
			vh.CentralButton.setGravity(Gravity.CENTER);
			vh.mainButton.setEnabled(false);
			vh.CentralButton.setEnabled(false);
			vh.mainButton.setBackgroundColor(0x00000000);
			vh.CentralButton.setBackgroundColor(0x00000000);
			vh.mainButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
			vh.CentralButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
			vh.mainButton.setText("");
            vh.CentralButton.setText("");
            
            /* title button */
            vh.title_btn.setVisibility(View.VISIBLE);
            vh.title_btn.setTextColor(HEADER_TEXT_COLOR);
    		vh.title_btn.setGravity(Gravity.CENTER);
    		vh.title_btn.setEnabled(false);
    		vh.title_btn.setBackgroundColor(0x00000000);
    		vh.title_btn.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
    		
            vh.listItemBG.setEnabled(false);
            vh.badge.setVisibility(View.GONE);
		} else {
			// Body rows undo the header styling in full, because the same recycled view may have
			// been a header before.
			vh.mainButton.setVisibility(View.VISIBLE);
			vh.CentralButton.setVisibility(View.VISIBLE);
			vh.LL_ShowRead.setVisibility(View.VISIBLE);
			// With the flags set above, FixCheck and Float are never both true, so every body row
			// gets both listeners here.
			if(!FixCheck||!Float){
			    vh.listItemBG.setOnClickListener(itemClicked);
			    vh.listItemBG.setOnLongClickListener(itemLongClicked);
			}
			// The spinner starts visible on body rows and is hidden again further down unless the
			// firmware text is something other than the available, updated or empty values.
			vh.circle_bar.setVisibility(View.VISIBLE);
			if (selectedData.itemType == TYPE_FOOTER) {
				vh.listItemBG.setBackgroundResource(R.drawable.table_btn_foot_press_bg);
			} else {
				vh.listItemBG.setBackgroundResource(R.drawable.table_btn_bg);
			}
			vh.listItemBG.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) vh.listItemBG.getLayoutParams();
			lps.setMargins(0, 0, 0, 0);
			vh.listItemBG.setLayoutParams(lps);

			vh.mainButton.setTextColor(BODY_TEXT_COLOR);
			vh.mainButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			vh.mainButton.setEnabled(true);

			vh.CentralButton.setTextColor(BODY_TEXT_COLOR);
			vh.CentralButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			vh.CentralButton.setEnabled(true);

			vh.listItemBG.setEnabled(true);
			vh.mainButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
			vh.CentralButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);
            
            LockItemData lockData = null;
            // For any item that is not a LockItemData the cast throws, and lockData stays null.
            try {
                lockData = (LockItemData) selectedData.item;
            } catch (Exception e) {
            }
            // This branch reads lockData without a null check, so in battery mode every body row
            // must be a LockItemData.
            if (showBattery) {
            	// Replaces the itemLongClicked listener set above, so in battery mode a long press
            	// goes to onLongItemClickListener and never asks to enter delete mode.
            	vh.listItemBG.setOnLongClickListener(LockHideClicked);
                vh.batteryInfo.setVisibility(View.VISIBLE);
                String gi;
                if (lockData.GINPermission) {
                    gi = GIN_INDICATOR;
                } else {
                    gi = "";
                }
                vh.batteryInfo.setText(gi);
                // batteryType picks the drawable by index; for example BATTERY_33 (2) shows the
                // third entry, and BATTERY_NONE (5) shows the table background instead of a
                // battery.
                vh.batteryInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, batteryDrawableArray[lockData.batteryType], null);
                // Every battery value except BATTERY_NONE shows the sync date and a mute icon that
                // reflects Mute_On.
                if(lockData.batteryType < BATTERY_NONE){
                	vh.sync_indicate.setVisibility(View.VISIBLE);
            		vh.mute_icon.setVisibility(View.VISIBLE);
            		if(lockData.Mute_On){
            			vh.mute_icon.setImageResource(R.drawable.img_mute);
            		}else{
            			vh.mute_icon.setImageResource(R.drawable.img_mute_not);
            		}
                }
                // OTA_On "O" and "F" choose between two OTA icons; any other value leaves the icon
                // hidden, as reset at the top.
                if(lockData.OTA_On.equals("O")){
                    vh.OTA_icon.setImageResource(R.drawable.icon_ota_claim);
                    vh.OTA_icon.setVisibility(View.VISIBLE);
				}else if (lockData.OTA_On.equals("F")){
					vh.OTA_icon.setImageResource(R.drawable.icon_ota_not_claim);
					vh.OTA_icon.setVisibility(View.VISIBLE);
				}
                // The same "S" badge is raised by show_sync, by IDT_ADMIN_DELETE rows here, by
                // item_AccessSync below and by deleted user types in updateIconMode.
                if(lockData.show_sync.equals("1")) {
                    vh.badge.setText("S");
                    vh.badge.show();
                }
                
                if(selectedData.item.itemDataType == IDT_ADMIN_DELETE){
                	vh.badge.setText("S");
                    vh.badge.show();
                }
            } 
            try{
            	// Builds a drawable name from DID_modal, so "0100" resolves to
            	// icon_admin_lock_0100. A name with no matching resource makes getDrawable throw,
            	// and a null lockData throws here too; both cases fall back to iModal_0 in the
            	// catch.
            	if (!lockData.DID_modal.equals("")){
            		String image_str = "icon_admin_lock_"+lockData.DID_modal;
            		int resID = mContext.getResources().getIdentifier(image_str , "drawable", "com.melrato.keybutler");
            		LOCK_BTN = mContext.getResources().getDrawable(resID);
            	}
            }catch(Exception e){
            	LOCK_BTN = iModal_0;
            }
            
		}
        // Applies to every row, headers included, though header items built by
        // getSelectedSectionData carry an empty value and never match.
        if (selectedData.item.item_AccessSync.equals("1")) {
            vh.badge.setText("S");
            vh.badge.show();
        }
        
		// item_unRead is the one string field checked for null, so it may be null while the others
		// must not be.
		if (selectedData.item.item_unRead!=null && selectedData.item.item_unRead.equals("1")) {
			vh.unRead.setText("R");
			vh.unRead.show();
		}
		
		// A value of 8 is View.GONE. With no firmware text and no sync date, the text is shown in
		// CentralButton; otherwise it goes in mainButton. The click handler finds the shown
		// button by its visibility.
		if(vh.FW_version.getText().toString().equals("") && vh.sync_indicate.getVisibility() == 8){
			vh.mainButton.setVisibility(View.INVISIBLE);
			vh.CentralButton.setVisibility(View.VISIBLE);
			// Whichever button is visible here is the one updateIconMode decorates, and
			// itemClicked later looks up the same button by its visibility.
			updateIconMode(vh.CentralButton,selectedData.item,position,vh.sync_icon,vh.customer_icon,
					vh.btn_enter,FixCheck,Float,ClientDelete,
					vh.badge,convertView.getContext());
		}else{
			vh.mainButton.setVisibility(View.VISIBLE);
			vh.CentralButton.setVisibility(View.INVISIBLE);
			updateIconMode(vh.mainButton,selectedData.item,position,vh.sync_icon,vh.customer_icon,
					vh.btn_enter,FixCheck,Float,ClientDelete,
					vh.badge,convertView.getContext());
		}
		
		// Hides the spinner on any row whose firmware text is empty or one of these two strings;
		// header rows never show it because it was reset to GONE above.
		if(vh.FW_version.getText().toString().equals(mContext.getResources().getString(R.string.FW_Available)) 
				|| vh.FW_version.getText().toString().equals(mContext.getResources().getString(R.string.FWUpdated))
				|| vh.FW_version.getText().toString().equals("")){
			vh.circle_bar.setVisibility(View.GONE);
		}
		
		// Three outcomes: the FW_Available text turns red and shows the enter icon; any other
		// non-empty text, such as FWUpdated, dims the row and disables it; empty text falls
		// through to the block below, which enables the row again at full alpha.
		if(vh.FW_version.getText().toString().equals(mContext.getResources().getString(R.string.FW_Available))){
			vh.FW_version.setTextColor(Color.RED);
			vh.btn_enter.setVisibility(View.VISIBLE);
		}else{
			vh.listItemBG.setEnabled(false);
			vh.listItemBG.setClickable(false);
			vh.mainButton.setTextColor(vh.mainButton.getTextColors().withAlpha(100));
			vh.mainButton.setAlpha(100);
			vh.FW_version.setTextColor(vh.FW_version.getTextColors().withAlpha(100));
			vh.FW_version.setAlpha(100);
		}
		if(vh.FW_version.getText().toString().equals("")){
			vh.listItemBG.setEnabled(true);
			vh.listItemBG.setClickable(true);
			vh.mainButton.setTextColor(vh.mainButton.getTextColors().withAlpha(255));
			vh.mainButton.setAlpha(255);
		}
		// Rows flagged from item_OTA_delete cannot be used through CentralButton and lose the
		// enter icon; ClientDelete and ClientGhoast rows also get a text label saying why.
		if(FixCheck || ClientDelete || Float){
			vh.CentralButton.setClickable(false);
			vh.CentralButton.setAlpha(100);
			vh.CentralButton.setEnabled(false);
			vh.mainButton.setAlpha(100);
			vh.btn_enter.setVisibility(View.GONE);
			if(ClientDelete){
				vh.edt_Delete.setVisibility(View.VISIBLE);
				vh.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Deleted));
			}else if(ClientGhoast){
                vh.edt_Delete.setVisibility(View.VISIBLE);
                vh.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Ghoast));
            }
		}
		return convertView;
	}

    /**
     * Holds the lock-specific fields that getView reads in battery mode; the shared values are
     * also passed to BaseItemData, where getView reads them through selectedData.item.
     */
    public static class LockItemData extends BaseItemData {
        int batteryType;
        boolean GINPermission;
        String show_sync;
        String DID_modal;
        String Ver_Str;
        String Bett_SyncDate;
        boolean Mute_On;
        String Ver_New;
        String OTA_delete;
        String Access_Sync;
        String OTA_On;
        String un_Read;
        
        public LockItemData(String string, int dataType, int battery, boolean gin, String sync, String did_modal,
        		String FW_Ver,String SyncDate,boolean MuteOn,String FW_New,String OTA_delete1,String Access_Sync1,String OtaOn,String unRead) {
            // IsDelete is passed as false, so lock items never take the deleted-user branch of
            // updateIconMode through that flag.
            super(string, dataType,false,FW_Ver,SyncDate,FW_New,OTA_delete1,Access_Sync1,unRead);
            batteryType = battery;
            GINPermission = gin;
            show_sync = sync;
            DID_modal = did_modal;
            Ver_Str = FW_Ver;
            Bett_SyncDate = SyncDate;
            Mute_On = MuteOn;
            Ver_New = FW_New;
            OTA_delete = OTA_delete1;
            Access_Sync = Access_Sync1;
            OTA_On = OtaOn;
            un_Read = unRead;
        }
    }

    /**
     * getView compares item_OTA_delete, item_AccessSync and item_NewVer with equals, so these must
     * not be null; item_unRead may be.
     */
    public static class BaseItemData {
        String itemString;
        int itemDataType; // 0: user, 1: adminLock, 2: guestLock, 3: deletedUser
        boolean IsDelete = false;
        String itemVersion;
        String itemSyncDate; 
        String item_NewVer;
        String item_OTA_delete;
        String item_AccessSync;
        String item_unRead;

        public BaseItemData(String string, int dataType,boolean deleteItem,String VerString,
        		String SyncDate,String NewVer,String OTA_delete,String Access_Sync,String unRead) {
            itemString = string;
            itemDataType = dataType;
            IsDelete = deleteItem;
            itemVersion = VerString;
            itemSyncDate = SyncDate;
            item_NewVer = NewVer;
            item_OTA_delete = OTA_delete;
            item_AccessSync = Access_Sync;
            item_unRead = unRead;
        }
    }

    /**
     * sectionHeader becomes the title of the section's header row; every item in dataList becomes
     * one body row.
     */
    public static class SectionData {
    	String sectionHeader;
        ArrayList<BaseItemData> dataList = new ArrayList<BaseItemData>();
    }
    
    /**
     * Built fresh for each getView call and set as the row's tag; dataIndex is -1 for a header and
     * the item's index within its section otherwise.
     */
    public static class SelectedSectionData {
        int sectionIndex;
        int itemType; //0: header, 1: general, 2: footer
        int dataIndex;
        BaseItemData item;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it is created
     * only when getView inflates a new row.
     */
    private class ViewHolder {
    	View listItemBG;
    	CheckedTextView mainButton;
        TextView batteryInfo;
        TextView sync_indicate;
        ImageView sync_icon;
        TextView FW_version;
		TextView FW_New;
        ImageView mute_icon;
        ImageView customer_icon;
        CheckedTextView CentralButton;
        CheckedTextView title_btn;
        ImageView btn_enter;
        ProgressBar circle_bar;
        TextView edt_Delete;
        ImageView OTA_icon;
        LinearLayout LL_ShowRead;
        TextView  tv_sync;
        BadgeView badge;
        BadgeView unRead;
        
        public ViewHolder(View v) {
            listItemBG = (RelativeLayout)v.findViewById(R.id.listItemBG);
            mainButton = (CheckedTextView)v.findViewById(R.id.mainButton);
            batteryInfo = (TextView)v.findViewById(R.id.batteryInfo);
            sync_indicate = (TextView)v.findViewById(R.id.sync_indicate);
            sync_icon = (ImageView)v.findViewById(R.id.img_icon_sync);
            FW_version = (TextView)v.findViewById(R.id.FW_version);
            FW_New = (TextView)v.findViewById(R.id.FW_New);
            mute_icon = (ImageView)v.findViewById(R.id.img_mute);
            customer_icon = (ImageView)v.findViewById(R.id.img_customer);
            CentralButton = (CheckedTextView)v.findViewById(R.id.CentralBtn);
            title_btn = (CheckedTextView)v.findViewById(R.id.title_btn);
            btn_enter = (ImageView)v.findViewById(R.id.btn_enter);
            circle_bar = (ProgressBar)v.findViewById(R.id.circle_bar);
            edt_Delete = (TextView)v.findViewById(R.id.edt_Delete);
            OTA_icon = (ImageView)v.findViewById(R.id.img_otaLock);
            LL_ShowRead = (LinearLayout)v.findViewById(R.id.LL_ShowRead);
            // The two badges are attached to the tv_sync and tv_unRead text views and are shown or
            // hidden per row in getView.
            badge = new BadgeView(v.getContext(), (TextView)v.findViewById(R.id.tv_sync));
            unRead = new BadgeView(v.getContext(), (TextView)v.findViewById(R.id.tv_unRead));
            unRead.setBadgeBackgroundColor(Color.parseColor("#34b01e"));
        }
    }
    
    /**
     * Subtracts each section's row count (items plus header) until the position falls inside a
     * section, then steps past the header. Sections of sizes 2 and 3: position 2 becomes the
     * second item of section 0 and a footer, position 3 becomes section 1's header, and position 4
     * becomes its first item.
     */
    public SelectedSectionData getSelectedSectionData(int position) {
    	SelectedSectionData result = new SelectedSectionData();
        // These defaults remain for a position past the last row: a header type with a null item.
        result.dataIndex = -1;
        result.sectionIndex = 0;
        result.itemType = TYPE_HEADER;
    	int sectionDataIndex = position;
    	for (int s=0; s<sectionsList.size(); s++) {
    		SectionData section = sectionsList.get(s);
    		if (sectionDataIndex >= section.dataList.size() + 1) {
    			sectionDataIndex -= section.dataList.size() + 1;
    			continue;
    		}
    		sectionDataIndex--;
    		if (sectionDataIndex < 0) {
        		// Header rows get a BaseItemData with type -1 and empty strings, so the equals
        		// checks in getView and updateIconMode still work on them.
        		result.item = new BaseItemData(section.sectionHeader, -1,false,"","","","","","");
        		result.itemType = TYPE_HEADER;
    		} else {
        		result.item = section.dataList.get(sectionDataIndex);
        		// A section with one item marks that item as a footer, never as a general row.
        		result.itemType = sectionDataIndex == section.dataList.size() - 1 ? TYPE_FOOTER : TYPE_GENERAL;
    		}
    		result.sectionIndex = s;
            result.dataIndex = sectionDataIndex;
    		break;
    	}
    	return result;
    }
    
    View.OnClickListener itemClicked = new View.OnClickListener() {

        public void onClick(View v) {
        	SelectedSectionData data = (SelectedSectionData) v.getTag();
            // Outside delete mode a click on a body row goes to the single-argument onItemClick;
            // headers are ignored in both modes.
            if (!getDeleteMode() && data.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(data);
            } else if (getDeleteMode() && data.itemType != TYPE_HEADER) {
            	CheckedTextView ctv;
                // getView shows only one of the two buttons, so visibility tells which one holds
                // the row's check state.
                if(v.findViewById(R.id.mainButton).getVisibility() == View.VISIBLE){
                	ctv = (CheckedTextView)v.findViewById(R.id.mainButton);
                }else{
                	ctv = (CheckedTextView)v.findViewById(R.id.CentralBtn);
                }
                // Only rows whose item_OTA_delete is "1", "F" or empty toggle; "D", "E" and "G"
                // rows keep the state updateIconMode set, and that state is reported to the
                // listener again below.
                if(data.item.item_OTA_delete.equals("1") ||data.item.item_OTA_delete.equals("F") || data.item.item_OTA_delete.equals("")){
                	ctv.setChecked(!ctv.isChecked());
                }
                // The +1 skips the section's header slot, and earlier sections are added in,
                // giving the list position used by updateIconMode.
                DataIndex = data.dataIndex+1;
                for(int s=0;s<data.sectionIndex;s++){
                	DataIndex += sectionsList.get(s).dataList.size()+1;
                }
                if (ctv.isChecked()) {
                	
                    ctv.setCheckMarkDrawable(DELETE_Check);
                    mListener.onItemClick(data,true);
                    // Recording the new state lets updateIconMode restore it when the row scrolls
                    // out of view and is rebuilt.
                    Check_List.Record_Now.set(DataIndex, 1);
                } else {
                    ctv.setCheckMarkDrawable(DELETE_Uncheck);
                    mListener.onItemClick(data,false);
                    Check_List.Record_Now.set(DataIndex, 0);
                }
                /* client-deleted and ghost items show no check mark */
                if(data.item.item_OTA_delete.equals("E") || data.item.item_OTA_delete.equals("G")){
                	ctv.setCheckMarkDrawable(null);
                }
            }
        }
    };

    public boolean getDeleteMode() {
    	return actionMode == 2;
    }

    /**
     * Changes only the stored mode; rows already on screen keep their look until getView runs for
     * them again.
     */
    public void setActionMode(int mode) {
    	actionMode = mode;
    }
    
    /**
     * Sets the left icon and, in delete mode, the check mark for one row. It uses the position to
     * read and write Check_List, so that list must have an entry for every position that reaches
     * it.
     */
    private void updateIconMode(CheckedTextView button, BaseItemData item, int position,ImageView sync_icon,
    		ImageView customer_icon,ImageView enter_icon,boolean FixCheck, boolean Float,
    		boolean ClientDelete,BadgeView badge,Context mContext) {
    	Drawable rightDrawable = null;
    	Drawable leftDrawable = null;
        // Cleared first so a recycled row never keeps the check mark of the row it showed before.
        button.setCheckMarkDrawable(null);
        if (item.itemDataType == -1) {//section header
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
        		rightDrawable = GENERAL_BTN;
        		if (actionMode == 2) {
        			// DELETE_BTN is only a first value; every body row in delete mode has it
        			// replaced below by DELETE_Check or DELETE_Uncheck, and ClientDelete rows get
        			// no mark at all.
        			button.setCheckMarkDrawable(DELETE_BTN);
        		}
        		enter_icon.setImageDrawable(rightDrawable);
                 if(activity_select.equals("FW_Update") || actionMode == 2){
                	 enter_icon.setVisibility(View.GONE);
                 }else{
                	 enter_icon.setVisibility(View.VISIBLE);
                 }
        	if (actionMode == 1) {
        		DataIndex = -1;
        	}
			// IDT_DELETED_USER_OTA and IDT_DELETED_USER_Question are not in this test, so their
			// cases in the switch below are reached only when IsDelete is true.
			if(item.itemDataType == IDT_DELETED_USER_C ||
					item.itemDataType == IDT_DELETED_USER_M ||
					item.itemDataType == IDT_DELETED_USER_P ||
					item.itemDataType == IDT_DELETED_USER_F ||
					item.itemDataType == IDT_DELETED_USER ||
					item.itemDataType == IDT_DELETED_USER_2 ||
					item.IsDelete){ /*delete item */
				// Every deleted user row shows the "S" badge, whatever the flags from
				// item_OTA_delete.
				badge.setText("S");
				badge.show();
				switch (item.itemDataType) {
				case IDT_DELETED_USER:
					leftDrawable = LOCK_BTN;
					break;
				case IDT_DELETED_USER_C:
					leftDrawable = DELETE_MARK_C;
					break;
				case IDT_DELETED_USER_M:
					leftDrawable = DELETE_MARK_M;
					break;
				case IDT_DELETED_USER_P:
					leftDrawable = DELETE_MARK_P;
					break;
				case IDT_DELETED_USER_F:
					leftDrawable = DELETE_MARK_F;
					break;
                case IDT_DELETED_USER_2:
					leftDrawable = DELETE_MARK_2;
					break;
                case IDT_DELETED_USER_OTA:
		            leftDrawable = DELETE_MARK_OTA;
                    break;
                case IDT_DELETED_USER_Question:
                    leftDrawable = DELETE_MARK_Question;
                    break;
				default:
					break;
				}
				// The first time a deleted row is drawn in delete mode it starts checked;
				// Record_DB is then set to 1 so later redraws keep the user's choice instead of
				// checking it again.
				if(actionMode == 2 && Check_List.Record_DB.get(position) == 0){
					button.setCheckMarkDrawable(DELETE_Check); /* default check delete item */
					button.setChecked(true);
					Check_List.Record_DB.set(position, 1);
					Check_List.Record_Now.set(position, 1);
				}
			}else{ /* general user */
				switch (item.itemDataType) {
				case IDT_USER:
					leftDrawable = LOCK_BTN;
					break;
				case IDT_USER_C:
					leftDrawable = MARK_C;
					break;
				case IDT_USER_M:
					leftDrawable = MARK_M;
					break;
				case IDT_USER_P:
					leftDrawable = MARK_P;
					break;
				case IDT_USER_F:
					leftDrawable = MARK_F;
					break;
                case IDT_USER_2:
					leftDrawable = MARK_2;
					break;
                case IDT_USER_OTA:
                    leftDrawable = MARK_OTA;
                    break;
                case IDT_USER_Question:
                    leftDrawable = MARK_Question;
                    break;
				default:
					break;
				}
				if(actionMode == 2 ){

					// General users start unchecked the first time they are drawn in delete mode,
					// and Record_DB marks the row so this default is applied only once.
					if(Check_List.Record_DB.get(position) == 0){/* default no check general user */
					button.setCheckMarkDrawable(DELETE_Uncheck); 
					button.setChecked(false);
					Check_List.Record_DB.set(position, 1);
					Check_List.Record_Now.set(position, 0);
					}
				}
			}
			
            // Record_Now is read again so that both the default set just above and later clicks
            // show. The item_OTA_delete flags then override it: ClientDelete removes the mark,
            // FixCheck forces a check and Float forces it clear, without writing those values back
            // to Check_List.
            if (actionMode == 2) {
	            /* restore the current check state of the row */
	            if(Check_List.Record_Now.get(position) == 1){
	            	button.setCheckMarkDrawable(DELETE_Check);
            		button.setChecked(true);
	            }else{
	            	button.setCheckMarkDrawable(DELETE_Uncheck);
	            	button.setChecked(false);
	            }
	            if(ClientDelete){
	            	button.setCheckMarkDrawable(null);
	            }else if(FixCheck){
	            	button.setCheckMarkDrawable(DELETE_Check);
	            	button.setChecked(true);
	            }else if(Float){
	            	button.setCheckMarkDrawable(DELETE_Uncheck);
	            	button.setChecked(false);
	            }
            }
            
            // Lock and model types override any icon picked above; a type that matches neither
            // this chain nor the switches leaves leftDrawable null, and the icon view shows
            // nothing.
            if (item.itemDataType == IDT_ADMIN_LOCK) {
                leftDrawable = LOCK_BTN;
            } else if (item.itemDataType == IDT_GUEST_LOCK) {
                leftDrawable = LOCK_BTN;
            } else if (item.itemDataType == IDT_ADMIN_DELETE) {
                leftDrawable = LOCK_BTN;
            } else if (item.itemDataType == IDT_Modal_0) {
            	leftDrawable = iModal_0;
            } else if (item.itemDataType == IDT_Modal_1) {
            	leftDrawable = iModal_1;
            } else if (item.itemDataType == IDT_Modal_2) {
            	leftDrawable = iModal_2;
            } else if (item.itemDataType == IDT_Modal_3) {
            	leftDrawable = iModal_3;
            } else if (item.itemDataType == IDT_Modal_4) {
            	leftDrawable = iModal_4;
            } else if (item.itemDataType == IDT_Modal_5) {
            	leftDrawable = iModal_5;
            } else if (item.itemDataType == IDT_Modal_6) {
            	leftDrawable = iModal_6;
            }
            customer_icon.setImageDrawable(leftDrawable);
            customer_icon.setVisibility(View.VISIBLE);
            // The button itself carries no compound drawables; the icon is shown only in
            // customer_icon, which stays visible for every body row.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

	View.OnLongClickListener itemLongClicked = new View.OnLongClickListener() {

        public boolean onLongClick(View v) {
            // Consumes the long press only when it actually asks to enter delete mode; in delete
            // mode, or with no listener, it returns false and the press is not consumed.
            if(!getDeleteMode() && mDelListener != null) {
                mDelListener.enterDeleteMode();
                return true;
            }
            return false;
        }
        
    };
    
    View.OnLongClickListener LockHideClicked = new View.OnLongClickListener() {
        
        public boolean onLongClick(View v) {
        	// The tag is the SelectedSectionData stored by getView; header rows never get this
        	// listener because getView clears long-click listeners on them.
        	SelectedSectionData data = (SelectedSectionData) v.getTag();
            if(mLong_Listener != null) {
            	mLong_Listener.onLockClick(data);
                return true;
            }	
            return false;
        }        
    };
    /**
     * The one-argument form serves normal clicks; the two-argument form serves delete mode and
     * carries the row's new check state.
     */
    public interface onItemClickListener {
        void onItemClick(SelectedSectionData data);
        void onItemClick(SelectedSectionData data,boolean check);
    }
    public interface onLongItemClickListener {
        void onLockClick(SelectedSectionData data);
        void onLockClick(SelectedSectionData data,boolean isHideMode);
    }
    /**
     * Called from itemLongClicked; switching the adapter into delete mode is left to the
     * implementer, such as through setActionMode(2).
     */
    public interface onDeleteModeListener {
        void enterDeleteMode();
    }
}
