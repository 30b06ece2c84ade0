/*
 * Shows either one lock and the clients paired with it (input_mode 1, DID extra) or one client and
 * the locks it is on (any other mode, FID_Str extra), and lets the user rename the lock or client
 * and mark rows for deletion. ReRun rebuilds the page from SQLite on every resume and every
 * "com.android.list_filter" broadcast: it loads rows into the activity's lists and the static
 * WrapeDelete lists, overlays stored delete marks with FillData and hands sections to a
 * SectionedListAdapter. Item callbacks change WrapeDelete by row index, WriteDB stores the marks,
 * and SaveNM or SaveLockNM store names.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.keybutler.SectionedListAdapter.BaseItemData;
import com.melrato.keybutler.SectionedListAdapter.SectionData;
import com.melrato.keybutler.SectionedListAdapter.SelectedSectionData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_SetProperty;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;
import nfc.ota.OTA_Data_Process;

public class DeleteableListInfo extends Activity {
    private API_DBHelper helper;
    /**
     * Static, so every instance of the page shares one handle; onDestroy closes it, and ReRun and
     * the write and save methods reopen it through helper whenever isOpen is false.
     */
    private static SQLiteDatabase W_db;
    /**
     * Both keys start empty; the key not taken from the intent stays empty until an item click
     * sets it, and onDeleteClick tests get_DID_Str for that empty value.
     */
    private String get_DID_Str = "";
    private String get_FID_Str ="";
    private ListView lv;
    private EditText Nick_name;
    private EditText eMail;
    private EditText tel;
    private ImageButton saveBtn;
    private MyEditText LockNM;
    /**
     * Static per-row state indexed like ClientList or LockNM_List: after FillData, Delete_List
     * holds each row's FID (mode 1) or DID (other mode), NO holds "1" for rows marked for
     * deletion, and the other lists hold type, model prefix, status, sync and unread values that
     * ReRun turns into list rows.
     */
    private static UserInfoWrapper.ClientDeleteList WrapeDelete = new UserInfoWrapper.ClientDeleteList();
    /**
     * Parallel lists filled in the same row order as WrapeDelete; ClientList and FID_StrList serve
     * mode 1, LockNM_List the other mode, DID_StrList both, and the item callbacks index them by
     * data.dataIndex.
     */
    private ArrayList<String>	ClientList	= new ArrayList<String>();
    private ArrayList<String>	FID_StrList	= new ArrayList<String>();
    private ArrayList<String>	DID_StrList	= new ArrayList<String>();
    private ArrayList<String>	LockNM_List= new ArrayList<String>();
    private SectionedListAdapter mAdapter;
    private ImageButton delBtn;
    private View delSep;
    /**
     * Read from the input_mode extra with default 0: 1 shows a lock and its clients, any other
     * value a client and its locks.
     */
    private int mode;
    private BroadcastReceiver list_receive;
    private boolean Refresh= false;
    /**
     * Set in onResume from the lock's tbDeviceList row: IsOTA_Lock when its Mimetype test matches,
     * IsClaim when Otp1 is "1" as well; WriteDB in mode 1 queues OTA deletes only when both are
     * true.
     */
    private boolean IsOTA_Lock, IsClaim;
    private Infos mInfos;
    /**
     * Set by ReRun in mode 1 from the model's web entry; OnWebView opens it.
     */
    private String Web_Link;
    private ImageView Icon_sync;
    /**
     * Static duplicate-name dialog; ShowDuplicate dismisses the previous one before showing a new
     * one.
     */
    private static CustomDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout and the crash handler are set here; the content is built by ReRun from
        // onResume, so the page is rebuilt each time it comes back to the front.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_list_page);
        // setDefaultUncaughtExceptionHandler applies to every thread of the process, so from here
        // on any uncaught exception anywhere ends the app, after appending it to log_monitor1.txt
        // when GlobalVar.WriteDebug is "true".
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String msg= ex.toString();
                if(null!= GlobalVar.WriteDebug)
                    if(GlobalVar.WriteDebug.equals("true"))
                        file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- " + "DeleteableListInfo" +
                                "," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
                finish();
                // System.exit(1) ends the process right after finish, so no other page keeps
                // running after the crash.
                System.exit(1);
            }
        });
    }
    @Override
    public void onResume(){
        super.onResume();
        // ReRun rebuilds the layout, lists and adapter before anything else, so mAdapter is
        // already set when it is checked below; mInfos is assigned only after it.
        ReRun();
        mInfos = Infos.singleton(this);
        // SaveNM and SaveLockNM set State_ReStart to "true"; when it is non-null the page rechecks
        // that its lock or client still exists and refreshes the sync badge. Because it is reset
        // to "" rather than null, once set this block runs on every later resume as well.
        if (MyApp.State_ReStart != null)
        {
            if (mAdapter != null)
            {
                CheckClose();
                if (W_db != null)
                {
                    // A new BadgeView is attached to tv_sync_1 on each pass; it shows "S" when any
                    // tbModalParam row for this DID has ParamSync '1' and is hidden otherwise.
                    BadgeView tv_sync_1 = new BadgeView(this, (TextView) findViewById(R.id.tv_sync_1));
                    if (tv_sync_1 != null)
                    {
                        String selectQuery = "Select ParamSync from tbModalParam where ParamSync= '1' and DID_Str= ?";
                        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
                        cursor.moveToFirst();

                        if (cursor.getCount() > 0)
                        {
                            tv_sync_1.setText("S");
                            tv_sync_1.show();
                        }
                        else
                            tv_sync_1.setVisibility(View.GONE);

                        cursor.close();
                    }
                }

                if (MyApp.State_ReStart.equals("true"))
                {
                }
                MyApp.State_ReStart= "";
                Refresh= false;
            }
        }

        IsClaim= false;
        // (CAST(substr(Mimetype, 24, 2) as integer)/2)%2 tests bit 1 of the two characters
        // starting at position 24: "06" gives 6/2=3 and 3%2=1, a match; "04" gives 4/2=2 and
        // 2%2=0, no match. In mode 0 get_DID_Str starts empty, so both flags stay false until an
        // item click sets it.
        String selectQuery= "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and  DID_Str= ?";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount() > 0) {
            IsOTA_Lock= true;
            // Column 2 is Otp1; "1" there marks the lock as claimed.
            if(Device_cursor.getString(2).equals("1"))
                IsClaim= true;
        }
        else
            IsOTA_Lock= false;

        Device_cursor.close();

        new API_AllActivity(this);
        MyApp.NowPage= "DeleteableListInfo";

        // A new receiver is registered on each resume and unregistered in onPause, so a broadcast
        // with this action rebuilds the page only while it is in front.
        IntentFilter filter = new IntentFilter("com.android.list_filter");
        list_receive= new List_Recive();
        registerReceiver(list_receive, filter);

        // Setting runs last, after the lists were built from the Unread values as they stood.
        Setting();
    }

    public void onPause(){
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the try keeps onPause from failing on that.
        try {
            if(list_receive != null)
                unregisterReceiver(list_receive);
        }catch(Exception e){}
    }

    public void onStop(){
        super.onStop();
        MyApp.NowPage= "DeleteableListInfo";

        // Refresh becomes true only when Check_Background.isApplicationInFront reports false;
        // onResume and onBackPressed reset it to false.
        Boolean isBackground_1 = Check_Background.isApplicationInFront(this);
        if (!isBackground_1)
            Refresh= true;
    }

    public void onDestroy() {
        super.onDestroy();

        MyApp.NowPage= "";
        MyApp.ClosePage= "close";

        // Because W_db is static, this close reaches any other open instance too; ReRun reopens it
        // on the next resume.
        if (W_db != null) {
            if (W_db.isOpen())
                W_db.close();
        }
    }
    @Override
    public void onBackPressed() {
        // In delete mode the back key only returns to the normal list; otherwise it closes the
        // page with the left_out exit animation.
        boolean isDeleteMode= mAdapter.getDeleteMode();
        Refresh= false;
        if (isDeleteMode)
            configureDeleteMode(false);
        else {
            super.onBackPressed();
            finish();
            overridePendingTransition(0, R.anim.left_out);
        }
    }
    /**
     * Switches the shared right menu button between delete (isDelete true, visible) and save
     * (false, hidden until a text edit shows it), then redraws the list; an error from
     * notifyDataSetChanged is swallowed.
     */
    private void configureDeleteMode(boolean isDelete) {
        // action mode 2 shows the delete selection, 1 the normal list
        mAdapter.setActionMode(isDelete ? 2 : 1);
        int visibility= isDelete ? View.VISIBLE : View.INVISIBLE;

        delSep = findViewById(R.id.rightMenuSep);
        delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
        delBtn.setImageResource(isDelete ? R.drawable.icon_delete : R.drawable.icon_save);
        delBtn.setOnClickListener(isDelete ? onDeleteClick : onSaveClick);
        delBtn.setVisibility(visibility);
        delSep.setVisibility(visibility);

        try{
            mAdapter.notifyDataSetChanged();
        }catch(Exception e){}
    }

    /**
     * Fills the header views and returns the subtitle. Mode 1 reads the lock row and the lock's
     * first client row; the other mode reads the client row for get_FID_Str into the user header.
     * Columns of SELECT * are read by position, so each index depends on the table's column order.
     * Returns "" in the other mode or when the lock row is missing.
     */
    private String GetLockData() {
        String subTitle= "";
        String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";

        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        Device_cursor.moveToFirst();

        if (mode == 1) {
            selectQuery = "SELECT * FROM tbClientList where DID_Str=?";

            Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
            Client_cursor.moveToFirst();

            MyTextView edt_modalNM = (MyTextView) findViewById(R.id.edt_modalNM);
            // ModalTypeTable is called for its effect here: the model name is read afterwards from
            // GlobalVar.ModalID_Str.
            API_SetProperty.ModalTypeTable(get_DID_Str, "file", this);
            edt_modalNM.setText(GlobalVar.ModalID_Str);

            if (Device_cursor.getCount() > 0) {
                MyTextView edt_FW_version = (MyTextView) findViewById(R.id.edt_FW_version);
                // Column 27 fills edt_FW_version, column 11 equal to "1" shows "GIN enabled", and
                // column 1 becomes the subtitle.
                edt_FW_version.setText(Device_cursor.getString(27));

                MyTextView edt_GIN = (MyTextView) findViewById(R.id.edt_GIN);
                if (!Device_cursor.getString(11).equals("1"))
                    edt_GIN.setText("Not setup yet");
                else
                    edt_GIN.setText("GIN enabled");

                    subTitle = Device_cursor.getString(1);
            }

            if(Client_cursor.getCount() > 0) {
                MyTextView edt_Pair_Time = (MyTextView) findViewById(R.id.edt_Pair_Time);
                // Column 7 of the first client row is taken as a millisecond time and formatted
                // with MyApp.mSDF.
                edt_Pair_Time.setText(MyApp.mSDF.format(Client_cursor.getLong(7)));
            }
            Device_cursor.close();
        }
        else {
            selectQuery = "SELECT * FROM tbClientList where FID_Str=?";
            Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
            Client_cursor.moveToFirst();

            if (Client_cursor.getCount() > 0) {
                MyTextView tv_user_nm = (MyTextView) findViewById(R.id.tv_user_nm);
                // Column 4 fills tv_user_nm and column 8 the nickName field; this runs before
                // ReRun attaches the watcher, so loading the stored name does not reveal the save
                // button.
                tv_user_nm.setText(Client_cursor.getString(4));

                MyEditText nickName = (MyEditText) findViewById(R.id.nickName);
                nickName.setText(Client_cursor.getString(8));
            }
            Client_cursor.close();
        }

        return subTitle;
    }

    /**
     * Loads the clients of get_DID_Str, leaving out rows with SN_Str '00', in Nick_UserNM order,
     * and appends one entry per row to ClientList, FID_StrList, DID_StrList and the WrapeDelete
     * lists. FillData's EditLock query uses the same DID, SN_Str filter and order, so index i in
     * every list refers to the same client.
     */
    private void GetClientList() {
        ClientList.clear();
        FID_StrList.clear();
        DID_StrList.clear();
        WrapeDelete.Delete_List.clear();
        WrapeDelete.NO.clear();
        WrapeDelete.ClientType.clear();
        WrapeDelete.NowDeleted.clear();
        WrapeDelete.AccessSync.clear();

        String selectQuery= "SELECT UserName, FID_Str, DID_Str, NickNM, IsCard, ClientStatus, UnRead FROM tbClientList where DID_Str=? and SN_Str<>'00' order by Nick_UserNM";

        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {

            for (int i = 0; i < cursor.getCount(); i++) {
                // A null IsCard counts as type "1", and the row's ClientStatus is also written as
                // "1" in the database.
                if(cursor.getString(4) == null) {
                    ContentValues data_client = new ContentValues();
                    data_client.put("ClientStatus", "1");
                    W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?",
                            new String[]{cursor.getString(1), get_DID_Str});
                    WrapeDelete.ClientType.add("1");
                }
                else
                    WrapeDelete.ClientType.add(cursor.getString(4));

                // The shown name is NickNM when it is not empty, otherwise UserName.
                if(!cursor.getString(3).equals(""))
                    ClientList.add(cursor.getString(3));
                else
                    ClientList.add(cursor.getString(0));

                FID_StrList.add(cursor.getString(1));
                DID_StrList.add(cursor.getString(2));
                // Delete_List starts empty and NO at "0" for every row; FillData overwrites both
                // from DeleteCheck.
                WrapeDelete.Delete_List.add("");
                WrapeDelete.NO.add("0");
                // ModalType is the first four characters of DID_Str; a DID starting "0410" gives
                // "0410".
                WrapeDelete.ModalType.add(cursor.getString(2).substring(0, 4));
                WrapeDelete.NowDeleted.add(cursor.getString(5));

                // Unread maps null to "0" and an empty string to "1"; other values are kept.
                if(cursor.getString(6) != null) {
                    if (cursor.getString(6).equals(""))
                        WrapeDelete.unRead.add("1");
                    else
                        WrapeDelete.unRead.add(cursor.getString(6));
                }
                else
                    WrapeDelete.unRead.add("0");
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Loads the locks of client get_FID_Str whose HideLock is not '0', appending name, DID and
     * placeholder WrapeDelete entries per lock: ClientType "A", NO "" and empty values that
     * FillData replaces. The non-join query orders by DID_Str, the same order as FillData's
     * EditClient query, so indexes line up.
     */
    private void GetLocByClient() {
        DID_StrList.clear();
        LockNM_List.clear();
        WrapeDelete.Delete_List.clear();
        WrapeDelete.NO.clear();
        WrapeDelete.ClientType.clear();
        WrapeDelete.ModalType.clear();
        WrapeDelete.AccessSync.clear();

        String selectQuery;
        if(mode== 1)
            selectQuery= "Select tbDeviceList.DID_Str, tbDeviceList.DeviceNM, tbClientList.AccessSync, tbClientList.ClientStatus from tbDeviceList " +
                    " left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) " +
                    " where tbDeviceList.DID_Str in (Select DID_Str FROM tbClientList where FID_Str=?) and SN_Str<>'00' and HideLock<>'0'";
        else
            selectQuery= "Select DID_Str, DeviceNM from tbDeviceList where DID_Str in (Select DID_Str FROM tbClientList where FID_Str=?) and HideLock<>'0' order by DID_Str";

        Cursor cursor_device = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
        cursor_device.moveToFirst();
        if(cursor_device.getCount() > 0) {
            for (int i = 0; i < cursor_device.getCount(); i++) {
                DID_StrList.add(cursor_device.getString(0));
                LockNM_List.add(cursor_device.getString(1));

                WrapeDelete.Delete_List.add("");
                WrapeDelete.NO.add("");
                WrapeDelete.ModalType.add(cursor_device.getString(0).substring(0, 4));
                WrapeDelete.ClientType.add("A");
                WrapeDelete.AccessSync.add("");
                WrapeDelete.NowDeleted.add("");

                cursor_device.moveToNext();
            }
        }
        cursor_device.close();
    }

    /**
     * Overlays stored state on the lists built by GetClientList or GetLocByClient, cursor row i
     * onto index i. Delete_List, NO and ClientType are replaced with set, so they need at least as
     * many entries as the cursor has rows; NowDeleted, AccessSync and unRead are cleared first and
     * rebuilt with add. Any exception, an index past the end included, ends the fill quietly and
     * leaves the remaining entries as they were.
     */
    void FillData(ListView lv, String Type) {
        WrapeDelete.NowDeleted.clear();
        WrapeDelete.AccessSync.clear();
        WrapeDelete.unRead.clear();

        try {
            Cursor cursor;
            // EditClient reads the client's rows on visible locks ordered by DID_Str, so column 1
            // is a DID; the other query reads the lock's clients ordered by Nick_UserNM, so column
            // 1 is a FID.
            if(Type.equals("EditClient")) {
                String selectQuery = "Select DeleteCheck, DID_Str, AccessSync, AccessSync, ClientStatus, IsCard, UnRead from tbClientList " +
                        " where DID_Str in (Select DID_Str FROM tbDeviceList where HideLock<> '0') and FID_Str=? order by DID_Str";

                cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
            }
            else {
                String selectQuery = "Select tbClientList.DeleteCheck, tbClientList.FID_Str, tbClientList.DID_Str, tbClientList.AccessSync, " +
                        "tbClientList.ClientStatus, tbClientList.IsCard, tbClientList.UnRead from tbClientList " +
                        " left join tbDeviceList on (tbClientList.DID_Str= tbDeviceList.DID_Str) " +
                        " where tbClientList.DID_Str=? and tbClientList.SN_Str<>'00' and tbDeviceList.HideLock<>'0' order by tbClientList.Nick_UserNM";

                cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
            }

            cursor.moveToFirst();
            int CursorSize= cursor.getCount();
            for (int i = 0; i < cursor.getCount(); i++) {
                // DeleteCheck "1" sets NO to "1", which ReRun turns into a checked row.
                if (cursor.getString(0).equals("1")) {
                    WrapeDelete.Delete_List.set(i, cursor.getString(1));
                    WrapeDelete.NO.set(i, "1");
                }
                else {
                    WrapeDelete.Delete_List.set(i, cursor.getString(1));
                    WrapeDelete.NO.set(i, "0");
                }

                // A null IsCard becomes type "1" and a null ClientStatus "1", the same defaults
                // GetClientList uses.
                WrapeDelete.ClientType.set(i, cursor.getString(5) == null ? "1" : cursor.getString(5));
                if(cursor.getString(4) == null)
                    WrapeDelete.NowDeleted.add(i, "1");
                else
                    WrapeDelete.NowDeleted.add(i, cursor.getString(4));

                WrapeDelete.AccessSync.add(i, cursor.getString(3));
                String unReadVal = cursor.getString(6);
                WrapeDelete.unRead.add(i, unReadVal == null ? "0" : (unReadVal.equals("") ? "1" : unReadVal));

                cursor.moveToNext();
            }

            if (cursor != null)
                cursor.close();

        } catch (Exception e) {}
    }

    /**
     * Stores each row's NO mark as tbClientList.DeleteCheck and sets tbDeviceList.NeedDel_Sync.
     * Mode 1 walks the lock's clients by the FIDs in Delete_List; the other mode walks the
     * client's locks by DID. For a marked row of type "O" whose client has an Email and a
     * ClientStatus other than E, G or D, it also takes a command serial, queues a
     * Request_DeleteClient and hands the client to OTA_Data_Process.DeleteClientFromFID.
     */
    private void WriteDB(boolean IsDelete) throws IOException
    {
        ContentValues data_device = new ContentValues();
        ContentValues data_client = new ContentValues();

        if (!W_db.isOpen())
            W_db= helper.getWritableDatabase();

        Cursor cursor;
        String selectQuery;
        if(mode== 1) {
            selectQuery = "Select * FROM tbClientList where DID_Str=?";
            cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
            boolean AnyDelete = false;
            int OTA_CommSN;
            cursor.moveToFirst();
            // data_client is reused for every row, but DeleteCheck is put again on each pass, so
            // each update writes only that row's mark.
            for (int i = 0; i < WrapeDelete.Delete_List.size(); i++) {
                String TempFID = WrapeDelete.Delete_List.get(i);

                if (WrapeDelete.NO.get(i).equals("1")) {
                    data_client.put("DeleteCheck", "1");
                    AnyDelete = true;

                    Infos mInfos = Infos.singleton(this);
                    // In mode 1 the OTA path needs all three: the lock matched onResume's Mimetype
                    // test, Infos reports a registration, and Otp1 is "1".
                    if (IsOTA_Lock && mInfos.isRegistered() && IsClaim) {
                        if (WrapeDelete.ClientType.get(i).equals("O")) {
                            Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and FID_Str= ? and Email<>''  and ClientStatus <> 'E' and ClientStatus <> 'G' and ClientStatus <> 'D'",
                                    new String[]{get_DID_Str, TempFID});
                            if (cursor_OTA.getCount() > 0) {
                                cursor_OTA.moveToFirst();

                                // The serial from getAddCommSN goes both into the queued request
                                // and into the DeleteClientFromFID call, so both carry the same
                                // number.
                                OTA_CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
                                Request_DeleteClient request = new Request_DeleteClient(this, get_DID_Str, cursor_OTA.getBlob(1), OTA_CommSN);
                                PendingRequestMaker.singleton(this).put(request);

                                OTA_Data_Process.DeleteClientFromFID(get_DID_Str, cursor_OTA.getBlob(1), W_db, this, OTA_CommSN, false, true);
                            }
                            cursor_OTA.close();
                        }
                    }
                }
                else
                    data_client.put("DeleteCheck", "0");

                W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[]{TempFID, get_DID_Str});
            }

            // NeedDel_Sync is "1" when at least one client of the lock is marked in this pass and
            // "0" when none is.
            if (AnyDelete)
                data_device.put("NeedDel_Sync", "1");
            else
                data_device.put("NeedDel_Sync", "0");

            W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[]{get_DID_Str});
        }
        else {
            selectQuery = "Select * FROM tbClientList where FID_Str=?";
            cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
            cursor.moveToFirst();
            for (int i = 0; i < WrapeDelete.Delete_List.size(); i++) {

                String TempDID = WrapeDelete.Delete_List.get(i);
                boolean AnyDelete= false;

                data_device.put("NeedDel_Sync", "0");

                if (WrapeDelete.NO.get(i).equals("1")) {
                    data_client.put("DeleteCheck", "1");
                    AnyDelete = true;
                    int OTA_CommSN;
                    // In the other mode the claim test is per lock, Otp1 equal to "1" on that
                    // lock's row; the Mimetype test and the Infos registration are not checked on
                    // this path.
                    if(WrapeDelete.ClientType.get(i).equals("O")) {
                        Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and Email<>'' and FID_Str= ? and ClientStatus <>'E' and ClientStatus <> 'D' and ClientStatus <> 'G'",
                                new String[]{WrapeDelete.Delete_List.get(i), get_FID_Str});
                        boolean ClaimLock = false;
                        selectQuery = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where DID_Str= ?";
                        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{WrapeDelete.Delete_List.get(i)});
                        Device_cursor.moveToFirst();

                        int CursorSize_1= Device_cursor.getCount();
                        String TempMimetype= Device_cursor.getString(2);
                        if(Device_cursor.getCount() > 0 && Device_cursor.getString(2).equals("1"))
                            ClaimLock = true;

                        Device_cursor.close();

                        int CursorSize = cursor_OTA.getCount();
                        if (cursor_OTA.getCount() > 0 && ClaimLock) {
                            cursor_OTA.moveToFirst();

                            OTA_CommSN = this.mInfos.getAddCommSN(WrapeDelete.Delete_List.get(i), 1);
                            Request_DeleteClient request = new Request_DeleteClient(this, WrapeDelete.Delete_List.get(i), cursor_OTA.getBlob(1), OTA_CommSN);
                            PendingRequestMaker.singleton(this).put(request);

                            OTA_Data_Process.DeleteClientFromFID(WrapeDelete.Delete_List.get(i), cursor_OTA.getBlob(1), W_db, this, OTA_CommSN, false, true);
                        }

                        cursor_OTA.close();
                    }

                } else
                    data_client.put("DeleteCheck", "0");

                W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str=?", new String[]{get_FID_Str, TempDID});

                if (AnyDelete)
                    data_device.put("NeedDel_Sync", "1");
                else
                    data_device.put("NeedDel_Sync", "0");

                W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[]{TempDID});

                // NeedDel_Sync is then recomputed from all the lock's clients, not only this one,
                // and this second update wins: unmarking this client on a lock where another
                // client still has DeleteCheck '1' leaves the flag "1".
                selectQuery = "Select FID_Str FROM tbClientList where DID_Str=? and DeleteCheck='1'";
                cursor = W_db.rawQuery(selectQuery, new String[]{TempDID});
                if (cursor.getCount() > 0) {
                    data_device.put("NeedDel_Sync", "1");
                    cursor.moveToFirst();
                } else
                    data_device.put("NeedDel_Sync", "0");

                W_db.update("tbDeviceList", data_device, "DID_Str= ? ", new String[]{TempDID});
            }
        }

        if(cursor != null)
            cursor.close();
    }

    /**
     * Saves the nickname and phone of client get_FID_Str on all its tbClientList rows, then copies
     * a non-empty nickname to tbDeleteList, sets Otp2 on tbDeviceList and renames the user in
     * every tbLog table. Columns of SELECT * are read by position: 1 device name, 4 user name, 8
     * nickname, 16 FID.
     */
    private void SaveNM() throws IOException{
        String selectQuery;
        int DuplicateState= 0;
        ContentValues data_client = new ContentValues();

        if (!W_db.isOpen())
            W_db= helper.getWritableDatabase();

        selectQuery= "SELECT * FROM tbDeviceList where DID_Str=?";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount() > 0)
            GlobalVar.SelectDeviceNM = Device_cursor.getString(1);

        selectQuery= "SELECT * FROM tbClientList where FID_Str=?";
        Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
        Client_cursor.moveToFirst();

        if (Client_cursor.getCount() > 0) {
            // Column 16 of the first client row; the later updates of tbClientList, tbDeleteList,
            // tbDeviceList and the log tables match on this value, not on get_FID_Str.
            String FID_Str= Client_cursor.getString(16);

            String TempTitleText = "";
            if (Client_cursor.getString(8).equals(""))
                TempTitleText = Client_cursor.getString(4);
            else
                TempTitleText = Client_cursor.getString(8);

            if (Nick_name != null) {
                String tempNickNM = Nick_name.getText().toString().trim();
                // Nick_UserNM holds the lowercase nickname that GetClientList and FillData sort
                // on.
                data_client.put("NickNM", tempNickNM);
                data_client.put("Nick_UserNM", tempNickNM.toLowerCase());
                W_db.update("tbClientList", data_client, "FID_Str=? ", new String[]{get_FID_Str});

                DuplicateState = 1;
                // checked per lock: the user's own row on each lock counts once
                boolean DuplicateNM = DuplicateName.CheckName("NickNM", "UserName", "tbClientList", tempNickNM, "DID_Str",
                        DuplicateState, W_db);
                // A duplicate only raises the warning dialog; the new nickname is already written
                // and stays.
                if (DuplicateNM) {
                    ShowDuplicate();
                }
            }

            if (tel != null) {
                String tempTel = tel.getText().toString();
                // PhoneNM is added to the NickNM values still in data_client, so the next update
                // writes nickname and phone together; with neither field present data_client is
                // empty and nothing is written.
                data_client.put("PhoneNM", tempTel);
            }

            if (data_client.size() > 0)
                W_db.update("tbClientList", data_client, "FID_Str=? ", new String[]{get_FID_Str});

            String TempTitleText_2 = Client_cursor.getString(4).trim();
            String TempMail = Client_cursor.getString(4).trim();
            if (Nick_name != null) {
                data_client.clear();

                // A blank nickname skips the copies below, but the log tables further down are
                // still updated with the trimmed text.
                if (!Nick_name.getText().toString().trim().equals("")) {
                    String UserNM = Nick_name.getText().toString();
                    data_client.put("NickNM", UserNM);
                    W_db.update("tbClientList", data_client, "FID_Str=?", new String[]{FID_Str});

                    data_client.clear();
                    data_client.put("UserName", UserNM);
                    W_db.update("tbDeleteList", data_client, "FID_Str=?", new String[]{FID_Str});

                    data_client.clear();
                    data_client.put("Otp2", "1");
                    // Otp2 "1" is set on every tbDeviceList row whose FID_Str matches the client's
                    // column 16 value.
                    W_db.update("tbDeviceList", data_client, "FID_Str= ?", new String[]{FID_Str});
                }

                String TableNM;
                String[] selectionArgs = {"tbLog%"};
                // LIKE 'tbLog%' selects every table whose name starts with tbLog, ignoring ASCII
                // letter case, so any such table is included without listing it here.
                Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '" + selectionArgs[0] + "' and type='table' ", null);
                ContentValues data_log = new ContentValues();
                if (table_cursor.moveToFirst()) {
                    while (!table_cursor.isAfterLast()) {
                        TableNM = table_cursor.getString(0);

                        // rename the user in every log table
                        data_log.put("UserNM", Nick_name.getText().toString().trim());
                        W_db.update(TableNM, data_log, "FID_Str=? ", new String[]{FID_Str});

                        table_cursor.moveToNext();
                    }
                }

                table_cursor.close();

            }
        }

        Device_cursor.close();
        Client_cursor.close();

            // State_ReStart "true" makes the next onResume recheck the page and refresh the sync
            // badge.
            MyApp.State_ReStart = "true";
    }

    /**
     * Saves the name typed in LockNM for lock get_DID_Str, flags it with LockNM_Sync "1" and Otp2
     * "1", warns on a duplicate, and renames the lock's log file and logged lock name. The
     * previous name is read before the update, from column 1 of the lock row with SN_Str '00'.
     */
    private void SaveLockNM() throws IOException{
        int DuplicateState;
        String selectQuery, OriginalLockNM= "";
        ContentValues data_device= new ContentValues();

        if (!W_db.isOpen())
            W_db= helper.getWritableDatabase();

        selectQuery= "SELECT * FROM tbDeviceList where DID_Str=? and SN_Str='00'";
        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        Device_cursor.moveToFirst();

        if(Device_cursor.getCount() > 0)
            OriginalLockNM= Device_cursor.getString(1);

        if (LockNM != null) {
            // A blank name becomes "NLock"; setText fires the watcher, which shows the save button
            // again until it is hidden further down.
            if (LockNM.getText().toString().trim().equals(""))
                LockNM.setText("NLock");

            data_device.put("DeviceNM", LockNM.getText().toString().trim());
            // Lock_TwoNM keeps the lowercase form of the name.
            data_device.put("Lock_TwoNM", LockNM.getText().toString().trim().toLowerCase());
            data_device.put("LockNM_Sync", "1");
            W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[]{get_DID_Str});

            DuplicateState= 1;
            boolean DuplicateNM = DuplicateName.CheckName("DeviceNM", "tbDeviceList", LockNM.getText().toString().trim(), "FID_Str", DuplicateState, W_db);
            // A duplicate only raises the warning dialog; the new name is already written and
            // stays.
            if (DuplicateNM)
                ShowDuplicate();
        }

        String tempLockNM;
        // Counts the locks that now share this name; both branches keep the trimmed typed text, so
        // tempLockNM is that text either way.
        Cursor Name_cursor = W_db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?",
                new String[]{LockNM.getText().toString().trim()});
        Name_cursor.moveToFirst();
        if(Name_cursor.getCount() > 1) {
            tempLockNM = LockNM.getText().toString().trim();
        }
        else {
            tempLockNM = LockNM.getText().toString().trim();
        }

        if (LockNM != null) {
            data_device.put("DeviceNM", tempLockNM);
            data_device.put("LockNM_Sync", "1");
        }
        W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[]{get_DID_Str});

        String JoinTime;
        selectQuery = "select JoinTime from tbClientList where DID_Str=? and SN_Str='00' ";
        Cursor Client_cursor= W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        Client_cursor.moveToFirst();
        // Without an owner row (SN_Str '00') neither the log file nor the logged lock name is
        // changed.
        if(Client_cursor.getCount() > 0) {
            JoinTime= MyApp.mSDF.format(new Date(Client_cursor.getLong(0))).replace(":", "_");
            // The log file name is the lock name without spaces, then "_", then JoinTime with
            // spaces and colons turned into "_", then ".txt"; "Front Door" gives "FrontDoor_" + JoinTime +
            // ".txt". The old name comes only from the row with SN_Str '00'. Without that row the
            // source name starts with "_".
            String File_from= OriginalLockNM.replace(" " , "") + "_" + JoinTime.replace(" ", "_") + ".txt";
            String File_to= tempLockNM.replace(" ", "") + "_" + JoinTime.replace(" ", "_") + ".txt";

            // rename the lock's log file and the logged lock name
            file_stream.ChangeFileNM(GlobalVar.imagePhth + "Logs/", File_from, File_to);

            TransferDB.TransferLog_LockNM(tempLockNM, JoinTime, tempLockNM);
        }

        // Hides the button that the "NLock" setText or the typing made visible.
        saveBtn.setVisibility(View.INVISIBLE);
        MyApp.State_ReStart= "true";

        data_device.clear();
        data_device.put("Otp2", "1");
        W_db.update("tbDeviceList", data_device, "DID_Str= ?", new String[]{get_DID_Str});

        Device_cursor.close();
        Name_cursor.close();
        Client_cursor.close();
    }

    /**
     * Opens ParamActivity_1 with get_DID_Str as the DID extra; in mode 0 that is the DID of the
     * last clicked lock, or empty.
     */
    public void ParamOnClick(View cv){
        Intent i= new Intent(this, ParamActivity_1.class);
        i.putExtra("DID", get_DID_Str);
        startActivity(i);
    }

    /**
     * Opens Web_Link in a browser unless the DID's first four characters are 0200 or 0201.
     */
    public void OnWebView(View v) {
        String CustomerModal = get_DID_Str.substring(0, 4);
        if (!CustomerModal.equals("0200") && !CustomerModal.equals("0201"))
        {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Web_Link));
        startActivity(browserIntent);
        }
    }

    public void onClick(View v)
    {
    }

    /**
     * Set on the left menu button, which ReRun hides.
     */
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A local dialog, separate from the static dlg used for duplicate names.
            final CustomDialog dlg = new CustomDialog(DeleteableListInfo.this);
            dlg.show();
            dlg.setProgressBar(false);
            dlg.setMessageText(R.string.note_action_apply_after_touch_lock);
            dlg.setMessageICon(R.drawable.message_warning);
            String image_str;
            int resID;

            // In mode 0 get_DID_Str stays empty until an item click, so the icon uses the prefix
            // of GlobalVar.DID_Other, the DID of the last delete-mode tap; for "0410" the name is
            // "icon_admin_lock_0410". getIdentifier returns 0 when no drawable has that name.
            if(get_DID_Str.equals("")) {
                image_str = "icon_admin_lock_" + GlobalVar.DID_Other.substring(0, 4);
                resID= getResources().getIdentifier(image_str, "drawable", "com.melrato.keybutler");
            }
            else {
                image_str = "icon_admin_lock_" + get_DID_Str.substring(0, 4);
                resID= getResources().getIdentifier(image_str , "drawable", "com.melrato.keybutler");
            }
            dlg.setICon(resID);
            dlg.setNegativeButton(R.string.close, true);

            // Delete mode is left before writing, so the button turns back into the hidden save
            // button.
            configureDeleteMode(false);
            try {
                WriteDB(true);

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // ReRun below rebuilds every list from the database and re-reads the DeleteCheck
            // values WriteDB just stored.
            if(mode== 0)
                FillData(lv, "EditClient");
            else if(mode== 1)
                FillData(lv, "EditLock");

            ReRun();

            // The dialog closes itself after 5000 ms from a background thread; its Close button
            // can dismiss it sooner.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    dlg.dismiss();
                }
            }).start();
        }
    };
    /**
     * Rebuilds the page from scratch: replaces the layout, reopens the shared database when
     * needed, reads mode and key from the intent, builds the list sections, header views and
     * editable fields, then installs a new adapter. It runs on every resume, after each delete and
     * on each list broadcast, so views found earlier belong to a replaced tree; the handlers look
     * their views up again or use fields set here.
     */
    private void ReRun() {
        // setContentView replaces the whole view tree, so the header added below goes onto a fresh
        // ListView each time.
        setContentView(R.layout.only_list_page);

        if (helper == null)
            helper = new API_DBHelper(this);

        if (W_db == null) {
            W_db = helper.getWritableDatabase();
        }
        else {
            if (!W_db.isOpen()) {
                W_db = helper.getWritableDatabase();
            }
        }

        Intent i= this.getIntent();
        if(i != null)
            mode= i.getIntExtra("input_mode", 0);

        // Mode 1 takes its key from the DID extra and the edit_lock title; any other mode takes
        // FID_Str and the edit_user title.
        if(mode== 1) {
            get_DID_Str = i.getStringExtra("DID");

            int resourceID = R.string.edit_lock;
            String GetTitle= getString(resourceID);
            ((TextView)findViewById(R.id.titleText)).setText(GetTitle + "");
        }
        else {
            get_FID_Str = i.getStringExtra("FID_Str");

            int resourceID = R.string.edit_user;
            String GetTitle= getString(resourceID);
            ((TextView)findViewById(R.id.titleText)).setText(GetTitle + "");
        }

        delSep = findViewById(R.id.rightMenuSep);
        delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
        delBtn.setImageResource(R.drawable.icon_delete);
        delBtn.setOnClickListener(onDeleteClick);
        delBtn.setVisibility(View.INVISIBLE);
        delSep.setVisibility(View.INVISIBLE);
        // The left back button and its separator are hidden, though onBackClick is still set on
        // the button below.
        findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
        backBtn.setImageResource(R.drawable.icon_back);
        backBtn.setOnClickListener(onBackClick);
        findViewById(R.id.dummyPadding).setVisibility(View.VISIBLE);

        ArrayList<SectionData> testData = new ArrayList<SectionData>();

        // add section data
        SectionData guest;
        lv = (ListView) findViewById(R.id.dataList);
        if(mode== 1) {
            // The header is added before setAdapter, which ListView requires on older Android
            // versions.
            View lockInfo = getLayoutInflater().inflate(R.layout.lock_detail_info, null);
            lv.addHeaderView(lockInfo);

            MyTextView mfg_link;
            mfg_link= (MyTextView)findViewById(R.id.mfg_link);
            // ModalTypeTable with "web" returns the model's link, shown in mfg_link and kept in
            // Web_Link for OnWebView.
            String temp= API_SetProperty.ModalTypeTable(get_DID_Str, "web", this);
            Web_Link= temp;
            mfg_link.setText(temp);

            guest= new SectionData();
            guest.sectionHeader = getResources().getString(R.string.pure_guest);
            guest.dataList = new ArrayList<BaseItemData>();

            ClientList.clear();
            GetClientList();

            FillData(lv, "EditLock");

            int Qty= ClientList.size();
            for(int j= 0; j< Qty; j++) {
                String ClientStatus = WrapeDelete.NowDeleted.get(j);
                String Access_S = WrapeDelete.AccessSync.get(j);
                String unRead = WrapeDelete.unRead.get(j);

                // Each client becomes one row whose number depends on ClientType and on NO: C, M,
                // P, F, 2, Q and O give 5, 6, 7, 8, 9, 24 and 22 when unmarked and 10, 11, 12, 13,
                // 14, 25 and 23 when marked, with the boolean set for marked rows. A type outside
                // these seven adds no row.
                if (!WrapeDelete.NO.get(j).equals("1")) {
                    if (WrapeDelete.ClientType.get(j).equals("C"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 5, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("M"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 6, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("P"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 7, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("F"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 8, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("2"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 9, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("Q"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 24, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("O"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 22, false, "", "", "", ClientStatus, Access_S, unRead));
                }
                else {
                    if (WrapeDelete.ClientType.get(j).equals("C"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 10, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("M"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 11, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("P"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 12, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("F"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 13, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("2"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 14, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("Q"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 25, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ClientType.get(j).equals("O"))
                        guest.dataList.add(new BaseItemData(ClientList.get(j), 23, true, "", "", "", ClientStatus, Access_S, unRead));
                }
            }

            // The guest section is added only when the lock has clients, so an empty lock shows
            // just the header.
            if(Qty > 0) {
                testData.add(guest);
            }
        }
        else {
            View userInfoView = getLayoutInflater().inflate(R.layout.user_info, null);
            lv.addHeaderView(userInfoView);

            SectionData lock = new SectionData();
            lock.sectionHeader = getResources().getString(R.string.lock_name);
            lock.dataList = new ArrayList<BaseItemData>();

            GetLocByClient();
            FillData(lv, "EditClient");
            int Qty= LockNM_List.size();
            for (int j = 0; j < Qty; j++) {
                String ClientStatus = WrapeDelete.NowDeleted.get(j);
                String Access_S = WrapeDelete.AccessSync.get(j);
                String unRead = WrapeDelete.unRead.get(j);
                // Each lock's row number comes from its model prefix: 0000 gives 15, 0100 16, 0200
                // or 0201 17, 0300 or 0301 18, 0400 to 0403 19, 0500 to 0503 20, 0410 21, anything
                // else 15. Marked rows keep the same number and only set the boolean.
                if (!WrapeDelete.NO.get(j).equals("1")) {
                    if (WrapeDelete.ModalType.get(j).equals("0000"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 15, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0100"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 16, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0200") || WrapeDelete.ModalType.get(j).equals("0201"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 17, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0300") || WrapeDelete.ModalType.get(j).equals("0301"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 18, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0400") || WrapeDelete.ModalType.get(j).equals("0401") ||
                            WrapeDelete.ModalType.get(j).equals("0402") || WrapeDelete.ModalType.get(j).equals("0403"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 19, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0500") || WrapeDelete.ModalType.get(j).equals("0501") ||
                            WrapeDelete.ModalType.get(j).equals("0502") || WrapeDelete.ModalType.get(j).equals("0503"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 20, false, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0410"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 21, false, "", "", "", ClientStatus, Access_S, unRead));
                    else
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 15, false, "", "", "", ClientStatus, Access_S, unRead));
                } else {
                    if (WrapeDelete.ModalType.get(j).equals("0000"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 15, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0100"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 16, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0200") || WrapeDelete.ModalType.get(j).equals("0201"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 17, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0300") || WrapeDelete.ModalType.get(j).equals("0301"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 18, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0400") || WrapeDelete.ModalType.get(j).equals("0401") ||
                            WrapeDelete.ModalType.get(j).equals("0402") || WrapeDelete.ModalType.get(j).equals("0403"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 19, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0500") || WrapeDelete.ModalType.get(j).equals("0501") ||
                            WrapeDelete.ModalType.get(j).equals("0502") || WrapeDelete.ModalType.get(j).equals("0503"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 20, true, "", "", "", ClientStatus, Access_S, unRead));
                    else if (WrapeDelete.ModalType.get(j).equals("0410"))
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 21, true, "", "", "", ClientStatus, Access_S, unRead));
                    else
                        lock.dataList.add(new BaseItemData(LockNM_List.get(j), 15, true, "", "", "", ClientStatus, Access_S, unRead));
                }
            }
            // The lock section is added even when empty, unlike the guest section; CheckClose then
            // ends the page if the client has no rows left.
            testData.add(lock);
            CheckClose();
        }

        // GetLockData runs after the lists are built, and its mode-0 nickname setText comes before
        // the watchers are attached below.
        String subTitle= GetLockData();
        if(mode == 1) {
            TextView subtitle= (TextView)findViewById(R.id.subtitleText);
            subtitle.setText(subTitle);
        }

        // Takes over the rightMenuBtn that was just set up as the delete button, so the page
        // starts with save wiring; enterDeleteMode switches it to delete, and
        // configureDeleteMode(false) back to save.
        saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
        saveBtn.setImageResource(R.drawable.icon_save);
        saveBtn.setOnClickListener(onSaveClick);
        saveBtn.setVisibility(View.INVISIBLE);

        // Each field may be missing from the inflated header, so watchers go only on the ones
        // found.
        Nick_name = (EditText) findViewById(R.id.nickName);
        eMail = (EditText) findViewById(R.id.eMail);
        tel = (EditText) findViewById(R.id.tel);

        if (Nick_name != null)
            Nick_name.addTextChangedListener(watcher);
        if (eMail != null)
            eMail.addTextChangedListener(watcher);
        if (tel != null)
            tel.addTextChangedListener(watcher);

        // lock_name exists only in the lock header; the stored DeviceNM is set before the watcher
        // is attached, so loading it does not show the save button.
        LockNM= (MyEditText)findViewById(R.id.lock_name);
        if (LockNM != null) {
            Cursor cursor= W_db.rawQuery("select DeviceNM, DID_Str from tbDeviceList where DID_Str=?", new String[]{get_DID_Str});
            cursor.moveToFirst();

            if(cursor.getCount() > 0)
                LockNM.setText(cursor.getString(0));
            LockNM.addTextChangedListener(watcher);
            cursor.close();
        }

        // A new adapter each run starts in action mode 1, the normal list, with onItemClick and
        // onDelMode as its callbacks.
        mAdapter = new com.melrato.keybutler.SectionedListAdapter(this, "");
        mAdapter.setOnItemClickListener(onItemClick);
        mAdapter.setOnDeleteModeListener(onDelMode);
        mAdapter.setActionMode(1);
        mAdapter.setSectionList(testData);
        lv.setAdapter(mAdapter);

        new SwipeExtend((SwipeRefreshLayout)findViewById(R.id.SwipeLayoutList), lv, this, false);
    }

    /**
     * Resets the lock's Unread counters when their total is zero: SUM covers rows with SN_Str
     * other than '00', and if it reads 0 every row of the lock, the owner row included, gets
     * Unread "0". An aggregate query returns one row even when no row matches, so the count check
     * passes whenever the query runs.
     */
    private void Setting() {
        Cursor cursor= W_db.rawQuery("select SUM(Unread) from tbClientList where DID_Str=? and SN_Str<>'00'", new String[]{get_DID_Str});
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0) {
                ContentValues data_client = new ContentValues();
                data_client.put("Unread", "0");
                W_db.update("tbClientList", data_client, "DID_Str= ?", new String[]{get_DID_Str});
            }
        }

        cursor.close();
    }
    //----------------------------------------------------------------------------------
    SectionedListAdapter.onItemClickListener onItemClick = new SectionedListAdapter.onItemClickListener() {
		// Normal tap: stores the row's DID, and in mode 1 its FID, as the page keys, then opens
		// EditUserLockInfo for that pair when ClientStatus is null or "1", passing the mode on as
		// 0 or 1. D, E, G and F only show a toast, and any other status does nothing.
		@Override
		public void onItemClick(SelectedSectionData data) {
            // In mode 0 get_FID_Str stays the page's client and only the lock changes.
            get_DID_Str= DID_StrList.get(data.dataIndex);
            if(mode == 1)
                get_FID_Str= FID_StrList.get(data.dataIndex);

            Cursor cursor= W_db.rawQuery("SELECT ClientStatus FROM tbClientList where DID_Str=? and FID_Str= ?",
                    new String[]{get_DID_Str, get_FID_Str});
            cursor.moveToFirst();
            if(cursor.getCount() > 0) {
                // only clients without a pending OTA state can be edited
                if(cursor.getString(0) == null || cursor.getString(0).equals("1")) {
                    Intent i1= new Intent(DeleteableListInfo.this, EditUserLockInfo.class);
                    i1.putExtra("input_mode", mode != 1 ? 0 : 1);
                    i1.putExtra("DID", get_DID_Str);
                    i1.putExtra("FID_Str", get_FID_Str);
                    startActivity(i1);
                }
                else if (cursor.getString(0).equals("D"))
                    Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeUncheck), Toast.LENGTH_LONG).show();
                else if(cursor.getString(0).equals("E") || cursor.getString(0).equals("G"))
                    Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_DeleteByOTA), Toast.LENGTH_LONG).show();
                else if(cursor.getString(0).equals("F"))
                    Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeSelect), Toast.LENGTH_LONG).show();
            }
            cursor.close();
		}
		// Check-box tap in delete mode: IsDelete true puts the row's key in Delete_List and sets
		// NO to "1"; false sets NO to "0". GlobalVar.DID_Other takes the row's DID either way,
		// which onDeleteClick uses for its icon in mode 0.
		@Override
		public void onItemClick(SelectedSectionData data, boolean IsDelete) {
            GlobalVar.DID_Other= DID_StrList.get(data.dataIndex);

			if(IsDelete) {
                // On a lock page only a client with status null, "1" or "F" can be marked, and a
                // null status is first stored as "1"; D, E and G show a toast and leave NO
                // unchanged.
                if(mode != 0) {
                    get_FID_Str= FID_StrList.get(data.dataIndex);
                    Cursor cursor= W_db.rawQuery("SELECT ClientStatus FROM tbClientList where DID_Str=? and FID_Str= ?",
                            new String[]{GlobalVar.DID_Other, get_FID_Str});
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
                        if(cursor.getString(0) == null) {
                            ContentValues data_client = new ContentValues();
                            data_client.put("ClientStatus", "1");
                            W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[]{get_FID_Str, GlobalVar.DID_Other});
                            WrapeDelete.Delete_List.set(data.dataIndex, get_FID_Str);
                            WrapeDelete.NO.set(data.dataIndex, "1");
                        }
                        else if (cursor.getString(0).equals("1") || cursor.getString(0).equals("F")) {
                            WrapeDelete.Delete_List.set(data.dataIndex, get_FID_Str);
                            WrapeDelete.NO.set(data.dataIndex, "1");
                        }
                        else if (cursor.getString(0).equals("D"))
                            Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeUncheck), Toast.LENGTH_LONG).show();
                        else if(cursor.getString(0).equals("E") || cursor.getString(0).equals("G"))
                            Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_DeleteByOTA), Toast.LENGTH_LONG).show();
                        else if(cursor.getString(0).equals("F"))
                            Toast.makeText(DeleteableListInfo.this, getResources().getString(R.string.UI_OTA_CantBeSelect), Toast.LENGTH_LONG).show();
                    }
                    cursor.close();
                }
                else {
                    // On a client page any lock can be marked, with no status check.
                    WrapeDelete.Delete_List.set(data.dataIndex, GlobalVar.DID_Other);
                    WrapeDelete.NO.set(data.dataIndex, "1");
                }
			}
			else {
                // Unmarking leaves Delete_List as it was; WriteDB then writes DeleteCheck "0" for
                // that key because NO is "0".
                if(mode != 0) {
                    get_FID_Str = FID_StrList.get(data.dataIndex);
                    WrapeDelete.NO.set(data.dataIndex, "0");
                }
				else
					WrapeDelete.NO.set(data.dataIndex, "0");
			}
		}	
    };
    //----------------------------------------------------------------------------------
    SectionedListAdapter.onDeleteModeListener onDelMode = new SectionedListAdapter.onDeleteModeListener() {
        // Called by the adapter when it enters delete mode; rewires the right button to delete,
        // and configureDeleteMode(true) shows it with its separator.
        @Override
        public void enterDeleteMode() {
            delSep = findViewById(R.id.rightMenuSep);
            delBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
            delBtn.setImageResource(R.drawable.icon_delete);
            delBtn.setOnClickListener(onDeleteClick);

            configureDeleteMode(true);
        }
    };
    //--------------------------------SaveBtn--------------------
    TextWatcher watcher = new TextWatcher() {
        // Shared by the nickname, e-mail, phone and lock name fields: any change shows the save
        // button, and text longer than 16 bytes in the default charset (UTF-8 on Android) loses
        // its last character. Deleting from the Editable fires the watcher again, so trimming
        // repeats until the text fits: 17 ASCII letters lose one, while each three-byte character
        // counts as three bytes.
        @Override
        public void afterTextChanged(Editable arg0) {
            saveBtn= (ImageButton)findViewById(R.id.rightMenuBtn);
            saveBtn.setVisibility(View.VISIBLE);

            if(arg0.toString().getBytes().length > 16)
                arg0.delete(arg0.length() - 1, arg0.length());
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    };
    /**
     * Hides the button first, then saves the lock name in mode 1 or the client name otherwise; an
     * IOException is only printed.
     */
    View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveBtn.setVisibility(View.INVISIBLE);
            if(mode== 1)
            {
                try {
                    SaveLockNM();
                }catch (IOException e1) {
                    e1.printStackTrace();}
            }
            else {
                try {
                    SaveNM();
                }catch (IOException e) {
                    e.printStackTrace();}
            }
        }
    };

    /**
     * Shows the duplicate-name warning with its progress bar off; an earlier warning from this
     * method is dismissed first.
     */
    private void ShowDuplicate() {
        if(dlg!= null)
            dlg.dismiss();

        dlg = new CustomDialog(DeleteableListInfo.this);
        dlg.show();
        dlg.setProgressBar(false);
        dlg.setTitleText(R.string.Tran_DuplicateNM_title);
        dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);
        dlg.setMessageICon(R.drawable.message_warning);
    }

    /**
     * Ends the page when its subject is gone: in mode 0 when the client has no tbClientList rows,
     * in mode 1 when the lock row is missing or has HideLock '0'. finish only schedules the close,
     * so the caller's remaining code still runs.
     */
    private void CheckClose() {
        if(W_db!= null) {
            if(mode== 0 && get_FID_Str != null){
                if (!W_db.isOpen())
                    W_db = helper.getWritableDatabase();

                String selectQuery= "Select * from tbClientList where FID_Str= ?";
                Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
                Client_cursor.moveToFirst();

                if(Client_cursor.getCount() == 0)
                    finish();

                Client_cursor.close();
            }
        }

        if(W_db!= null) {
            if(mode== 1 && get_DID_Str != null) {
                Cursor Device_cursor = W_db.rawQuery("select * from tbDeviceList where DID_Str=? and HideLock<>'0'", new String[]{get_DID_Str});
                if (Device_cursor.getCount() == 0)
                    finish();

                Device_cursor.close();
            }
        }
    }

    /**
     * Receives the "com.android.list_filter" broadcasts registered in onResume and rebuilds the
     * page through ReRun on the main thread.
     */
    private class List_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReRun();
        }
    }
}
