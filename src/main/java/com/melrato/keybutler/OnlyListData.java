/*
 * Shows one list of locks or users from the local SQLite database. The "input_mode" intent extra,
 * held in mode, decides both what the list holds and what a tap does. Each onResume calls ReRun,
 * which rebuilds the view, clears the index lists and fills the adapter through GetLockList or
 * GetClientList and the UI builders. ReRun then starts a loader that appends the remaining rows
 * and announces them with the "com.android.list_filter" broadcast, which List_Recive handles. In
 * firmware mode, FW_Handle asks for the newest firmware of each lock and Url_Recive folds each
 * reply into the rows. Click handlers map a row's dataIndex back into DID_Str_Admin,
 * DID_Str_Client, DID_Str_All or FID_Str_List, so those lists must keep the same order as the
 * rows.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Downloader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.API_SetProperty;
import nfc.api.API_ShowMsg;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;
import nfc.ota.OTA_Data_Process;

public class OnlyListData extends Activity {

    /**
     * Action of the broadcast that FW_Handle listens for; Url_Recive reads the firmware JSON from
     * its "Url_info" extra and the outcome from "Url_info_status".
     */
    public static final String RECI_COAST = "com.android.http";
    /**
     * Static firmware table indexed like DID_Str_Admin in mode 5: FW_All holds each lock's current
     * version, FW_New the status text and Url_Ver the newest version reported. ReRun replaces it
     * with a fresh instance on every rebuild, so nothing carries over between shows.
     */
    private static UserInfoWrapper.FW_List FWList = new UserInfoWrapper.FW_List();
    static Handler mHandlerTime = new Handler();
    /**
     * Formats the date shown for a lock that has no tbLog entry yet, e.g. today's date as
     * yyyy/MM/dd.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Copied from the "input_mode" extra in ReRun and 0 when the extra is absent; with 0 none of
     * ReRun's branches builds a list and Checkclose does nothing.
     */
    private int mode = 0;
    /**
     * Static, so one handle is shared by every instance; onDestroy closes it, which is why each
     * method checks isOpen and reopens it from helper before querying.
     */
    private static SQLiteDatabase W_db;
    /**
     * FID_Str of each listed client in row order, so a tap's dataIndex selects the client in modes
     * 1 and 8.
     */
    private ArrayList<String> FID_Str_List = new ArrayList<String>();
    /**
     * Display name per client row: NickNM when it is not empty, otherwise UserName.
     */
    private ArrayList<String> ClientData = new ArrayList<String>();
    /**
     * LowBattery value per admin lock, parallel to DID_Str_Admin; UpdateBattery may overwrite an
     * entry with 0.
     */
    private ArrayList<Integer> Battery = new ArrayList<Integer>();
    /**
     * DID of each owned lock (SN_Str '00') in row order; in mode 5 it also collects every listed
     * lock so Url_Recive can walk them.
     */
    private ArrayList<String> DID_Str_Admin = new ArrayList<String>();
    /**
     * DID of each guest lock, in the order of the guest section's rows.
     */
    private ArrayList<String> DID_Str_Client = new ArrayList<String>();
    /**
     * DID per row in the modes that list all locks, and per client row in modes 1 and 8.
     */
    private ArrayList<String> DID_Str_All = new ArrayList<String>();
    /**
     * Age text of each admin lock's newest log event, parallel to DID_Str_Admin and rebuilt whole
     * by UpdateBattery.
     */
    private ArrayList<String> Battery_Date = new ArrayList<String>();


    /**
     * Set when the admin query returned no rows; while true, taps and long presses on admin rows
     * are ignored, so no index is read from an empty DID_Str_Admin.
     */
    private boolean Admin_zeroTag = false;
    /**
     * Parallel lists per client row: DID for deletion, deletion mark, client type letter, access
     * sync flag and unread flag.
     */
    private UserInfoWrapper.ClientDeleteList ClientDelete = new UserInfoWrapper.ClientDeleteList();
    private ArrayList<String> LockOtp = new ArrayList<String>();
    /**
     * Parallel lists per lock row: name, deletion mark, model prefix, sync flags, lock type letter
     * and unread flag.
     */
    private UserInfoWrapper.LockDeleteList LockDelete = new UserInfoWrapper.LockDeleteList();
    /**
     * Param_Mute holds, per admin lock, the value of parameter "00"; EditLockAdminUI compares it
     * with "01" to show the mute state.
     */
    private UserInfoWrapper.ParamList GetParamList = new UserInfoWrapper.ParamList();
    private SectionedListAdapter mAdapter;

    /**
     * Set in onStop and cleared when onResume finds all restart flags present; while set, onResume
     * skips showing the stored P2P message.
     */
    private boolean Refresh = false;
    /**
     * Keeps Url_Recive from opening more than one Wi-Fi dialog per firmware query run; FW_Handle
     * resets it before registering the receiver.
     */
    private boolean StopReceiver = false;
    /**
     * Created in ReRun, so it exists before onResume posts the "NO_TID" message to it.
     */
    private Handler mMsg;
    private API_DBHelper helper;
    /**
     * Shared dialog recreated on every onResume; mode 7 taps and MyHandler show their messages in
     * it.
     */
    private CustomDialog dlg;
    private String now_FW_ver;
    private Downloader mDownloader;
    /**
     * Registered by FW_Handle in mode 5 and unregistered in onDestroy.
     */
    private BroadcastReceiver myrecive;
    /**
     * Registered in onResume and unregistered in onPause, so list broadcasts are handled only
     * while the page is in front.
     */
    private BroadcastReceiver list_receive;
    /**
     * Section currently being built; the UI builders and Url_Recive add rows to its dataList,
     * which the adapter already holds, and notifyDataSetChanged then shows them.
     */
    private SectionedListAdapter.SectionData dataA = new SectionedListAdapter.SectionData();
    private ListView lv;
    /**
     * In mode 7, true once the chosen lock already has this account as a client, which keeps the
     * page from opening OTA_Access_Activity.
     */
    private boolean Email_Exist = false;
    /**
     * Account, FID_Str, PubKey, ClientNM and pubInfo are copied from this page's intent in mode 7
     * and forwarded unchanged to OTA_Access_Activity.
     */
    private String Account = "";
    private byte[] PubKey = null;
    private String FID_Str = "";
    private String ClientNM = "";
    private Serializable pubInfo;
    /**
     * Set by the loaders right after their broadcast; List_Recive reads and clears it to tell a
     * loader's broadcast from any other.
     */
    private boolean UpdateUI = false;
    /**
     * Page sizes for the SQL limit clause: the first LockStepQty admin locks or ClientStepQty
     * clients are shown at once, and up to LockMaxQty or ClientMaxQty further rows are loaded
     * later. Example: "limit 200, 100000" skips 200 rows and reads up to 100000.
     */
    private int LockStepQty = 50;
    private int LockMaxQty = 500;
    private int ClientStepQty = 200;
    private int ClientMaxQty = 100000;
    /**
     * Set at the end of ReRun but cleared again by onResume after ReRun returns; List_Recive
     * recreates the page when a broadcast that is not from a loader arrives while this is false.
     */
    private boolean HasRun = false;
    /**
     * Sections given to the adapter in modes 1, 3, 8 and 9; List_Recive appends the guest section
     * to it after the admin loader finishes.
     */
    private ArrayList<SectionedListAdapter.SectionData> MainLockData = new ArrayList<SectionedListAdapter.SectionData>();
    /**
     * Counterpart of Admin_zeroTag for guest rows, set by EditLockClientUI.
     */
    private boolean Client_zeroTag;
    /**
     * Last chosen lock DID and client FID; dialog callbacks read them after the tap handler has
     * returned, so they are fields rather than locals.
     */
    private String get_DID_Str = "";
    private String get_FID_Str = "";


    /**
     * In mode 2 the caller receives RESULT_OK with "return_home" set to true; in other modes the
     * page just closes.
     */
    View.OnClickListener onHomeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode == 2) {
                Intent result = new Intent();
                result.putExtra("return_home", true);
                setResult(Activity.RESULT_OK, result);
            }
            finish();
        }
    };


    /**
     * Long press acts only in mode 3 and only on admin rows (types 1 and 4) or guest rows (type
     * 2), offering to hide the lock.
     */
    SectionedListAdapter.onLongItemClickListener onLongLockClick = new SectionedListAdapter.onLongItemClickListener() {

        @Override
        public void onLockClick(SectionedListAdapter.SelectedSectionData data) {
            if (mode == 3) {
                if (data.item.itemDataType == 1 || data.item.itemDataType == 2 || data.item.itemDataType == 4) {
                    boolean CommitHide = false;

                    // The zero tags keep the handler from reading an index out of a list that the
                    // empty section never filled.
                    if (data.item.itemDataType == 2 && !Client_zeroTag) {
                        get_DID_Str = DID_Str_Client.get(data.dataIndex);
                        CommitHide = true;
                    }
                    if ((data.item.itemDataType == 1 || data.item.itemDataType == 4) && !Admin_zeroTag) {
                        get_DID_Str = DID_Str_Admin.get(data.dataIndex);
                        CommitHide = true;
                    }

                    if (CommitHide && get_DID_Str != null) {
                        if (!W_db.isOpen())
                            W_db = helper.getWritableDatabase();

                        CustomDialog dlg = new CustomDialog(OnlyListData.this);
                        dlg.show();
                        dlg.setProgressBar(false);
                        dlg.setMessageText(R.string.Tran_DeleteLock_cont1);
                        dlg.setMessageICon(R.drawable.message_warning);
                        // The first four characters of the DID are the model prefix; they pick the
                        // drawable named icon_admin_lock_ followed by that prefix.
                        String image_str = "icon_admin_lock_" + get_DID_Str.substring(0, 4);
                        int resID = getResources().getIdentifier(image_str, "drawable", "com.melrato.keybutler");
                        dlg.setICon(resID);

                        dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {

                            @Override
                            public void onClick(boolean NoParam) {
                                ContentValues data_device = new ContentValues();
                                // Writing "0" to HideLock removes the lock from every list, since
                                // every query here requires HideLock<>'0'; recreate() then
                                // rebuilds the page without it.
                                data_device.put("HideLock", "0");
                                if (!W_db.isOpen())
                                    W_db = helper.getWritableDatabase();
                                W_db.update("tbDeviceList", data_device, "DID_Str=? ", new String[]{get_DID_Str});
                                recreate();
                            }


                        }, true, R.string.cancel);
                    }
                }
            }
        }

        @Override
        public void onLockClick(SectionedListAdapter.SelectedSectionData data, boolean Hide) {

        }

    };


    SectionedListAdapter.onItemClickListener onItemClick = new SectionedListAdapter.onItemClickListener() {

        // Routes a tap by mode; data.dataIndex is the row's position in its section and indexes
        // the list that was filled in the same order.
        @Override
        public void onItemClick(SectionedListAdapter.SelectedSectionData data) {
            if (!W_db.isOpen())
                W_db = helper.getWritableDatabase();
            if (mode == 1) {
                // Mode 1 edits a client: DeleteableListInfo opens in input mode 0 with the tapped
                // client's FID.
                get_FID_Str = FID_Str_List.get(data.dataIndex);
                Intent i = new Intent(OnlyListData.this, DeleteableListInfo.class);
                i.putExtra("input_mode", 0);
                i.putExtra("DID", get_DID_Str);
                i.putExtra("FID_Str", get_FID_Str);
                startActivity(i);
            } else if (mode == 3) {
                // Types 1 and 4 are admin rows, type 4 being a lock whose NeedDel_Sync is "1";
                // type 2 is a guest row, which opens GuestAccessLockInfo.
                if (data.item.itemDataType == 1 || data.item.itemDataType == 4) {
                    if (!Admin_zeroTag) {
                        get_DID_Str = DID_Str_Admin.get(data.dataIndex);
                        String selectQuery = "SELECT DID FROM tbDeviceList where DID_Str=? order by Lock_TwoNM";
                        Cursor cursor_get_DID_Byte = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
                        if (cursor_get_DID_Byte.getCount() > 0) {
                            cursor_get_DID_Byte.moveToFirst();
                        }
                        cursor_get_DID_Byte.close();
                        Intent i = new Intent(OnlyListData.this, DeleteableListInfo.class);
                        i.putExtra("input_mode", 1);
                        i.putExtra("DID", get_DID_Str);
                        startActivity(i);
                    }
                } else if (data.item.itemDataType == 2) {
                    if (!Client_zeroTag) {
                        get_DID_Str = DID_Str_Client.get(data.dataIndex);
                        Intent i = new Intent(OnlyListData.this, GuestAccessLockInfo.class);
                        i.putExtra("input_mode", 1);
                        i.putExtra("DID", get_DID_Str);
                        startActivity(i);
                    }
                }
            } else if (mode == 4) {
                get_DID_Str = DID_Str_All.get(data.dataIndex);
                Intent i = new Intent(OnlyListData.this, LogList.class);
                i.putExtra("input_mode", 0);
                i.putExtra("DID", get_DID_Str);
                startActivity(i);
            } else if (mode == 5) {
                if (!Admin_zeroTag) {
                    // Clears the global state before opening the firmware page; now_FW_ver is the
                    // newest version Url_Recive recorded for that lock, or "" before any reply has
                    // arrived.
                    MyApp.NowState = "";
                    get_DID_Str = DID_Str_Admin.get(data.dataIndex);
                    Intent i = new Intent(OnlyListData.this, OnlyTextMessage.class);
                    i.putExtra("DID", get_DID_Str);
                    now_FW_ver = FWList.Url_Ver.get(data.dataIndex);
                    i.putExtra("input_mode", 4);
                    i.putExtra("getFW", now_FW_ver);
                    startActivity(i);
                }

            } else if (mode == 6) {
                get_DID_Str = DID_Str_All.get(data.dataIndex);
                Intent i = new Intent(OnlyListData.this, P2P_Activity.class);
                i.putExtra("DID", get_DID_Str);
                startActivity(i);
            } else if (mode == 7) {
                // Mode 7 grants the account from this page's intent access to the chosen lock,
                // first checking whether it already is a client there.
                get_DID_Str = DID_Str_All.get(data.dataIndex);
                ContentValues data_client = new ContentValues();
                Email_Exist = false;
                Intent in = getIntent();
                if (in != null) {
                    // Writes the chosen DID into this page's own intent, not into the intent that
                    // is started below.
                    in.putExtra("DID", get_DID_Str);
                    Account = in.getStringExtra("email_mode");
                    // Lower-cased so it matches FID_Str as stored in tbClientList.
                    FID_Str = in.getStringExtra("FID_Str").toLowerCase();
                    pubInfo = in.getSerializableExtra("AccountPublicInfo");
                    PubKey = in.getByteArrayExtra("PublicKey");
                    ClientNM = in.getStringExtra("ClientNM");
                    // A match by FID or by email counts, but clients whose status is D, E, F or G
                    // are ignored.
                    String selectQuery = "SELECT * FROM tbClientList where DID_Str=? and (FID_Str= ? or Email= ?) and (ClientStatus<>'D') and (ClientStatus<>'E') and (ClientStatus<>'F') and (ClientStatus<>'G') order by NickNM, UserName";
                    Cursor cursor_client = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, FID_Str, Account}); //Check FID_Str
                    cursor_client.moveToFirst();
                    // Active client found: its Email is refreshed, a warning is shown, and
                    // Email_Exist is set so the access page below is not opened.
                    if (cursor_client.getCount() > 0) {
                        data_client.put("Email", Account);
                        W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str= ?", new String[]{get_DID_Str, FID_Str});
                        dlg.show();
                        dlg.setProgressBar(false);
                        dlg.setTitleText(R.string.UI_OTA_EmailExist);
                        dlg.setMessageText(R.string.UI_OTA_EmailExist_cont);
                        dlg.setMessageICon(R.drawable.message_warning);
                        Email_Exist = true;
                    } else {
                        // Otherwise look for a client with this email in status 'F'; column 1 is
                        // its FID blob, which the delete request needs.
                        String selectQuery_1 = "SELECT DID_Str, FID FROM tbClientList where DID_Str= ? and Email= ? and ClientStatus='F' order by NickNM, UserName";
                        Cursor cursor_float = W_db.rawQuery(selectQuery_1, new String[]{get_DID_Str, Account});
                        // cursor_float stays open while the dialog waits; either button closes it,
                        // so the blob can still be read in the yes branch.
                        if (cursor_float.getCount() > 0) {
                            cursor_float.moveToFirst();
                            Email_Exist = true;

                            dlg.show();
                            dlg.setProgressBar(false);
                            dlg.setTitleText(R.string.UI_OTA_EmailExist);
                            dlg.setMessageText(R.string.UI_OTA_ReSentEmail_cont);
                            dlg.setMessageICon(R.drawable.message_warning);
                            dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
                                @Override
                                public void onClick(boolean noAskAgain) {
                                    // Yes drops the old 'F' client and continues to the access
                                    // page.
                                    Email_Exist = false;
                                    if (W_db == null || !W_db.isOpen())
                                        W_db = helper.getWritableDatabase();

                                    ContentValues data_client = new ContentValues();
                                    data_client.put("DeleteCheck", "1");

                                    Infos mInfos = Infos.singleton(OnlyListData.this);
                                    // getAddCommSN yields the serial number for this lock's next
                                    // command; the same number goes to the queued delete request
                                    // and to the local delete.
                                    int OTA_CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
                                    Request_DeleteClient request = new Request_DeleteClient(OnlyListData.this, get_DID_Str, cursor_float.getBlob(1), OTA_CommSN);
                                    // PendingRequestMaker queues the request; OTA_Data_Process
                                    // then removes the client from the local database.
                                    PendingRequestMaker.singleton(OnlyListData.this).put(request);
                                    OTA_Data_Process.DeleteClientFromFID(get_DID_Str, cursor_float.getBlob(1), W_db, OnlyListData.this, OTA_CommSN, false, true);
                                    cursor_float.close();

                                    if (Email_Exist == false) {
                                        // Deletes the old access rights of this lock and FID
                                        // before OTA_Access_Activity opens in input mode 7 with
                                        // the account, key, FID, name and public info.
                                        String selectQuery = "delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
                                        W_db.execSQL(selectQuery, new String[]{get_DID_Str, FID_Str});
                                        Intent i = new Intent(OnlyListData.this, OTA_Access_Activity.class);
                                        i.putExtra("DID", get_DID_Str);
                                        i.putExtra("input_mode", 7);
                                        i.putExtra("email_mode", Account);
                                        i.putExtra("PublicKey", PubKey);
                                        i.putExtra("FID_Str", FID_Str);
                                        i.putExtra("ClientNM", ClientNM);
                                        i.putExtra("AccountPublicInfo", pubInfo);
                                        startActivity(i);
                                    }
                                }
                            });

                            dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dlg.dismiss();
                                    cursor_float.close();
                                    // Cancel leaves Email_Exist true, so nothing further happens.
                                    Email_Exist = true;
                                }
                            });
                        }
                    }
                    cursor_client.close();
                    // When neither query matched, Email_Exist is still false and the access page
                    // opens at once; in the 'F' case it was set true, so the page waits for the
                    // dialog.
                    if (Email_Exist == false) {
                        String selectQuery_2 = "delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
                        W_db.execSQL(selectQuery_2, new String[]{get_DID_Str, FID_Str});
                        Intent i = new Intent(OnlyListData.this, OTA_Access_Activity.class);
                        i.putExtra("DID", get_DID_Str);
                        i.putExtra("input_mode", 7);
                        i.putExtra("email_mode", Account);
                        i.putExtra("PublicKey", PubKey);
                        i.putExtra("FID_Str", FID_Str);
                        i.putExtra("ClientNM", ClientNM);
                        i.putExtra("AccountPublicInfo", pubInfo);
                        startActivity(i);
                    }
                }
            } else if (mode == 8) {
                // Mode 8 picks a client: the first Email stored for that FID, in email order, is
                // returned as "Account" and the page closes; an FID with no row returns "".
                get_FID_Str = FID_Str_List.get(data.dataIndex);
                String Email = "";
                String selectQuery_1 = "SELECT Email FROM tbClientList where FID_Str=? order by Email";
                Cursor cursor_email = W_db.rawQuery(selectQuery_1, new String[]{get_FID_Str});
                if (cursor_email.getCount() > 0) {
                    cursor_email.moveToFirst();
                    Email = cursor_email.getString(0);
                }
                cursor_email.close();

                Intent i = new Intent();
                i.putExtra("Account", Email);
                setResult(RESULT_OK, i);
                finish();
            }
        }

        @Override
        public void onItemClick(SectionedListAdapter.SelectedSectionData data, boolean delete) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the crash handler and helper are set up here; the list itself is built by ReRun,
        // which onResume calls.
        setContentView(R.layout.only_list_page);
        super.onCreate(savedInstanceState);

        // Replaces the default handler for every thread of the process: the error text is appended
        // to log_monitor1.txt when GlobalVar.WriteDebug is "true", then the page finishes and the
        // process exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String msg = "";
                msg = ex.toString();

                if (GlobalVar.WriteDebug != null) if (GlobalVar.WriteDebug.equals("true")) {
                    file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- OnlyListData," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
                }
                finish();
                System.exit(1);
            }
        });
        helper = new API_DBHelper(this);
    }


    /**
     * Leaves the new intent unused, so getIntent keeps returning the one the page started with and
     * ReRun reads the mode from it.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
        super.onPause();
        // The catch covers a receiver that was never registered because onResume did not reach
        // that step.
        try {
            if (list_receive != null) unregisterReceiver(list_receive);
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();

        // ReRun must come first: it opens W_db and creates mMsg, which the steps below use.
        ReRun();

        HasRun = false;
        // A dialog left from the previous show is dismissed and replaced by a new one.
        if (dlg != null) dlg.dismiss();

        dlg = new CustomDialog(this);

        // The stored P2P error is shown only on a first show (Refresh clear) that was not caused
        // by a sync restart.
        if (MyApp.Sync_Restart != null && !MyApp.Sync_Restart.equals("true") && !Refresh) {
            if (MyApp.NowState.equals("ShowP2P_Msg")) {
                API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, this, W_db, false, null, dlg);
                MyApp.NowState = "";
            }
        }

        if (MyApp.NowState != null) {
            // Unless a P2P message is pending, the stored error is cleared; the update states
            // "KeepUpdate" and "StartFW" become "NotUpdate".
            if (!MyApp.NowState.equals("ShowP2P_Msg"))
                GlobalVar.ErrorStatus = "";
            if ((MyApp.NowState.equals("KeepUpdate") || MyApp.NowState.equals("StartFW")))
                MyApp.NowState = "NotUpdate";

            // "NO_TID" is reported through mMsg as message 1, which shows GlobalVar.ErrorStatus in
            // dlg.
            if (MyApp.NowState.equals("NO_TID")) {
                GlobalVar.ErrorStatus = "NO_TID";
                Message m = new Message();
                m.what = 1;
                mMsg.sendMessage(m);
                MyApp.NowState = "";
            }
        }

        // When an adapter exists and all global flags are set, the restart flags are reset,
        // Refresh cleared, and Checkclose may close the page if nothing is left to list.
        if (mAdapter != null && MyApp.State_ReStart != null && MyApp.ClosePage != null && MyApp.Sync_Restart != null && MyApp.NowPage != null) {
            if (MyApp.State_ReStart.equals("true") || MyApp.Sync_Restart.equals("true")) {
            } else {
            }
            MyApp.State_ReStart = "";
            MyApp.Sync_Restart = "";
            Refresh = false;
            Checkclose();
        }

        if (mode == 5 && mDownloader != null) {
            try {
                mDownloader.listen();
            } catch (Exception ex) {
            }
        }


        // Registered after ReRun, but the loaders post their work to the main thread, which runs
        // it only after onResume returns, so their broadcast finds this receiver.
        IntentFilter filter = new IntentFilter("com.android.list_filter");
        this.list_receive = new List_Recive();
        this.registerReceiver(list_receive, filter);
        file_stream.writeText_continue("Info", "Back.txt", "onResume" + "\n", true);

        API_AllActivity AllActivity;
        AllActivity = new API_AllActivity(this);


    }


    @Override
    public void onStop() {
        super.onStop();

        // Records this page as current and sets Refresh, so the next onResume knows it is
        // returning from a stop.
        MyApp.NowPage = "OnlyListData";
        Refresh = true;
    }

    @Override
    public void onDestroy() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            dlg = null;
        }
        try {
            // myrecive exists only after FW_Handle ran in mode 5; the catch covers a failed
            // unregister.
            if (myrecive != null) unregisterReceiver(myrecive);
        } catch (Exception ex) {
        }
        super.onDestroy();
        MyApp.NowPage = "OnlyListData";
        // Closes the shared static handle; any later user reopens it through its isOpen check.
        if (W_db != null && W_db.isOpen())
            W_db.close();

    }


    // Loads the locks of the given type; StartQty and EndQty are passed to the query's limit clause
    private void GetLockList(String Type, int StartQty, int EndQty) {
        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();

        // A guest load and the first admin page reset the shared row lists; later admin pages
        // (StartQty above 0) append, so row j of LockDelete still matches index j of
        // DID_Str_Admin. The DID lists themselves are not cleared here but in ReRun.
        if (Type.equals("Client") || (StartQty == 0 && !Type.equals("Client"))) {

            LockDelete.LockData.clear();
            LockDelete.NO.clear();
            LockDelete.ModalType.clear();
            LockDelete.ModalType_client.clear();
            LockDelete.AccessSync.clear();
            LockDelete.Lock_Type.clear();
            LockDelete.unRead.clear();

            GetParamList.Param_Mute.clear();
            Battery.clear();
            LockOtp.clear();
        }


        String selectQuery = "";
        // The query is chosen by mode before Type. Modes 5, 6 and 7 list owned locks; mode 6 keeps
        // rows whose two Mimetype characters at position 24 read as an odd number, and mode 7
        // those whose value halved is odd, e.g. "03" passes both and "02" only mode 7.
        if (mode == 5) {
            selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0' order by Lock_TwoNM";
        } else if (mode == 6) {
            selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str, substr(Mimetype, 25, 1) FROM tbDeviceList where SN_Str='00'  and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 and HideLock<>'0' order by Lock_TwoNM";
        } else if (mode == 7) {  //主鎖有開啟OTA
            selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0'  and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 order by Lock_TwoNM";

        } else if (Type.equals("All") && mode != 4) {
            // "All" outside mode 4 lists every visible lock, owned or guest; mode 4 falls through
            // to the admin query below even when Type is "All".
            selectQuery = "SELECT DeviceNM, LowBattery, DID_Str, SN_Str FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";
        } else if (Type.equals("Admin") || mode == 4) {   // EditLock Admin
            if (StartQty == 0)
                LockDelete.sync_indicator.clear();
            // One row per owned lock: the left join keeps locks without clients, SUM(AccessSync)
            // adds the flag over the lock's clients, and unRead comes from one of the grouped
            // client rows. SQLite reads "limit a, b" as offset a and count b, e.g. "limit 50, 500"
            // skips 50 rows and returns up to 500.
            selectQuery = "SELECT " +
                    "tbDeviceList.DeviceNM, " +         // 0
                    "tbDeviceList.LowBattery, " +       // 1
                    "tbDeviceList.DID_Str, " +          // 2
                    "tbDeviceList.SN_Str, " +           // 3
                    "tbDeviceList.NeedDel_Sync, " +     // 4
                    "SUM(tbClientList.AccessSync), " +  // 5
                    "tbDeviceList.Otp1, " +             // 6
                    "tbDeviceList.OTA_Lock, " +         // 7
                    "tbClientList.unRead " +            // 8
                    " FROM tbDeviceList " +
                    " left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) " +
                    " where tbDeviceList.SN_Str='00' and tbDeviceList.HideLock<>'0' group by tbDeviceList.DID_Str order by tbDeviceList.Lock_TwoNM limit " + StartQty + ", " + EndQty;
        } else if (Type.equals("Client")) {   // EditLock Client

            // Guest locks are those whose SN_Str is not '00', ordered by DeviceNM.
            selectQuery = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, tbDeviceList.Lock_NickNM, tbClientList.unRead FROM tbDeviceList  left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) where tbDeviceList.SN_Str<>'00' and tbDeviceList.HideLock<>'0' order by tbDeviceList.DeviceNM limit " + StartQty + ", " + EndQty;
        }
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        int cursor_qty = cursor.getCount();
        if (cursor_qty > 0) {
            for (int i = 0; i < cursor_qty; i++) {
                cursor.moveToPosition(i);
                LockDelete.LockData.add(cursor.getString(0));
                // Battery is filled only for the admin call outside mode 4, which keeps it
                // parallel to DID_Str_Admin for UpdateBattery.
                if ((Type.equals("Admin") && mode != 4))      // EditLock Admin
                    Battery.add(cursor.getInt(1));
                if (Type.equals("Admin")) {
                    DID_Str_Admin.add(cursor.getString(2));
                    // NeedDel_Sync "1" marks the lock as pending deletion; EditLockAdminUI shows
                    // it as type 4.
                    if (cursor.getString(4).equals("1")) {
                        LockDelete.NO.add("1");
                    } else
                        LockDelete.NO.add("0");
                    // Placeholder; the ParamSync loop after the cursor sets the real value.
                    LockDelete.sync_indicator.add("0");
                    // The model prefix is the first four characters of the DID; a DID shorter than
                    // four characters makes substring throw.
                    LockDelete.ModalType.add(cursor.getString(2).substring(0, 4));
                    // Any client with AccessSync above zero makes the sum positive, e.g. flags 0,
                    // 1, 0 give 1 and store "1".
                    if (cursor.getInt(5) > 0)
                        LockDelete.AccessSync.add("1");
                    else
                        LockDelete.AccessSync.add("0");

                    LockDelete.unRead.add(cursor.getString(8));

                    // Otp1 is tested before OTA_Lock, so a lock with both set to "1" is typed "O".
                    String ClaimLock = cursor.getString(6);
                    String IsOTA = cursor.getString(7);
                    if (ClaimLock != null && ClaimLock.equals("1")) {
                        LockDelete.Lock_Type.add("O");   // Otp 1
                    } else if (IsOTA != null && IsOTA.equals("1")) {
                        LockDelete.Lock_Type.add("F");   // OTA lock
                    } else {
                        LockDelete.Lock_Type.add("N");
                    }
                } else if (Type.equals("Client")) {  // EditLock Client
                    DID_Str_Client.add(cursor.getString(2));
                    LockDelete.ModalType_client.add(cursor.getString(2).substring(0, 4));

                    // Use Lock_NickNM of tbDeviceList as the lock name when it is set
                    if (cursor.getString(4) != null && !cursor.getString(4).trim().equals(""))
                        LockDelete.LockData.set(i, cursor.getString(4).trim());

                    LockDelete.unRead.add(cursor.getString(5));
                } else {
                    DID_Str_All.add(cursor.getString(2));
                    LockDelete.ModalType.add(cursor.getString(2).substring(0, 4));

                    if (mode == 5) {  // FW_Update
                        // Lock all for FW Ver
                        DID_Str_Admin.add(cursor.getString(2));
                        // A FW_Ver of four characters or fewer is stored as "none", e.g. "1.2.3"
                        // is kept and "" becomes "none"; FW_New starts blank and Url_Ver empty
                        // until Url_Recive fills them.
                        if (cursor.getString(1).length() > 4)
                            FWList.FW_All.add(cursor.getString(1).trim());
                        else
                            FWList.FW_All.add("none");
                        FWList.FW_New.add("  ");
                        FWList.Url_Ver.add("");
                    }
                }
            }
        }
        cursor.close();
        // After an admin page, battery ages, mute values and sync marks are recomputed;
        // UpdateBattery and GetParamList redo every admin lock loaded so far, while the loop below
        // touches only this page's rows.
        if (Type.equals("Admin") && DID_Str_Admin.size() > 0) {
            LogShow.Log_Show("SysTime", "Before UpdateBattery:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
            UpdateBattery();
            LogShow.Log_Show("SysTime", "After UpdateBattery:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
            GetParamList(StartQty, EndQty);
            LogShow.Log_Show("SysTime", "After GetParamList:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

            if (!W_db.isOpen())
                W_db = helper.getWritableDatabase();
            // Without GROUP BY this aggregate returns a single row; SUM(ParamSync) above zero
            // means some parameter of the lock still waits to sync.
            selectQuery = "SELECT DID_Str, ParamSync, SUM(ParamSync) FROM tbModalParam where DID_Str= ?";
            for (int i = StartQty; i < DID_Str_Admin.size(); i++) {
                Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str_Admin.get(i)});
                Param_cursor.moveToFirst();
                if (LockDelete.sync_indicator.size() > 0) {
                    if (Param_cursor.getCount() > 0 && Param_cursor.getInt(2) > 0) {
                        LockDelete.sync_indicator.set(i, "1");
                    } else {
                        LockDelete.sync_indicator.set(i, "0");
                    }
                }
                Param_cursor.close();
            }
        }
        LogShow.Log_Show("SysTime", "After GetLockList:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
    }


    /**
     * Loads one page of clients, one row per FID_Str across all visible locks, and appends it to
     * the parallel client lists; the first page (StartQty 0) resets them.
     */
    private void GetClientList(int StartQty, int EndQty) {
        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();

        if (StartQty == 0) {

            ClientData.clear();
            DID_Str_All.clear();
            ClientDelete.Delete_List.clear();
            ClientDelete.NO.clear();
            ClientDelete.ClientType.clear();
            ClientDelete.AccessSync.clear();
            ClientDelete.unRead.clear();
            FID_Str_List.clear();

        }

        // The phone's own FID from tbSecurity, as hex, is left out of the list; the first row is
        // read, so tbSecurity must hold one.
        Cursor cursor_param = W_db.rawQuery("select FID from tbSecurity", null);
        cursor_param.moveToFirst();
        String MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));
        String selectQuery = "";
        // Mode 8 keeps only clients with an email on locks whose Otp1 is not '0', sorted by email;
        // other modes sort by Nick_UserNM. Both drop IsCard 'P' and 'F'.
        if (mode == 8) { // Keybutler OTA
            selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, unRead FROM tbClientList where SN_Str<>'00' and Email<> ''  "
                    + "and IsCard <> 'P' and IsCard <>'F'  and FID_Str<> '" + MyFID_Str
                    + "' and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')  group by FID_Str order by Email"
                    + "  limit " + StartQty + ", " + EndQty;
        } else
            selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, unRead FROM tbClientList where SN_Str<>'00' "
                    + " and IsCard <> 'P' and IsCard <>'F'  and FID_Str<> '" + MyFID_Str
                    + "' and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' )  group by FID_Str order by Nick_UserNM"
                    + "  limit " + StartQty + ", " + EndQty;
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {

                FID_Str_List.add(cursor.getString(2));
                if (!cursor.getString(3).equals(""))  // NickNM
                    ClientData.add(cursor.getString(3));
                else
                    ClientData.add(cursor.getString(1));

                // With GROUP BY FID_Str, DID_Str is the lock of one of the client's grouped rows.
                DID_Str_All.add(cursor.getString(0));
                // Placeholders; FillData, called next with the same StartQty, sets them per row.
                ClientDelete.Delete_List.add("");
                ClientDelete.NO.add("0");
                ClientDelete.ClientType.add(cursor.getString(4));
                ClientDelete.AccessSync.add(cursor.getString(5));
                ClientDelete.unRead.add(cursor.getString(6));
                cursor.moveToNext();
            }
        }
        cursor_param.close();
        cursor.close();
    }

    /**
     * Uses the same filter, grouping, order and limit as GetClientList, so cursor row i is list
     * entry i + StartQty. A client whose DeleteCheck sum is above zero, e.g. 1 on one of two
     * locks, gets NO "1".
     */
    void FillData(ListView lv, String Type, int StartQty, int EndQty) {

        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();
        Cursor cursor_param = W_db.rawQuery("select FID from tbSecurity", null);
        cursor_param.moveToFirst();
        String MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));

        String selectQuery = "";
        if (mode == 8) { // Keybutler OTA
            selectQuery = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync) FROM tbClientList where SN_Str<>'00'  and IsCard <> 'P' and IsCard <>'F'  "
                    + "and Email<> '' and FID_Str<> '" + MyFID_Str
                    + "' and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')  group by FID_Str order by Email"
                    + " limit " + StartQty + ", " + EndQty;
        } else
            selectQuery = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync) FROM tbClientList where SN_Str<>'00'  and IsCard <> 'P' and IsCard <>'F'  "
                    + "and FID_Str<> '" + MyFID_Str
                    + "' and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0')  group by FID_Str order by Nick_UserNM"
                    + " limit " + StartQty + ", " + EndQty;
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            // rows of this page follow those of the earlier pages
            if (cursor.getInt(2) > 0) {
                // Example: on the page with StartQty 200, cursor row 0 writes entry 200.
                ClientDelete.Delete_List.set(i + StartQty, cursor.getString(1));
                ClientDelete.NO.set(i + StartQty, "1");
            } else {
                ClientDelete.Delete_List.set(i + StartQty, cursor.getString(1));
                ClientDelete.NO.set(i + StartQty, "0");
            }
            cursor.moveToNext();
        }

        cursor_param.close();
        cursor.close();
    }


    /**
     * Rebuilds Param_Mute for every admin lock loaded so far, not just the new page, so its index
     * keeps matching DID_Str_Admin.
     */
    private void GetParamList(int StartQty, int EndQty) {
        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();

        Cursor Param_cursor = null;
        GetParamList.Param_Mute.clear(); // one flag per lock, of every page loaded so far

        // CheckModalTable runs for each lock before its parameter "00" is read.
        for (int i = 0; i < DID_Str_Admin.size(); i++)
            API_SetProperty.CheckModalTable(DID_Str_Admin.get(i), this, W_db);

        String selectQuery = "SELECT DID_Str, ParamID_Str, Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str='00' ";

        for (int i = 0; i < DID_Str_Admin.size(); i++) {
            Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str_Admin.get(i)});
            Param_cursor.moveToFirst();
            if (Param_cursor.getCount() > 0) {
                // Value_Str of parameter "00", or "0" when the lock has no such row.
                GetParamList.Param_Mute.add(Param_cursor.getString(2));
            } else
                GetParamList.Param_Mute.add("0");
            Param_cursor.close();
        }
        Param_cursor.close();
    }

    /**
     * For each admin lock, reads the newest tbLog event (highest SN) and builds its age text; a
     * lock whose newest event is older than 90 days gets LowBattery 0 both on screen and in
     * tbDeviceList.
     */
    private void UpdateBattery() {

        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();

        Battery_Date.clear();
        Cursor Log_cursor = null;
        for (int i = 0; i < DID_Str_Admin.size(); i++) {
            String Batt_Date;
            String selectQuery = "SELECT EventTime FROM tbLog where DID_Str='" + DID_Str_Admin.get(i) + "' order by SN DESC limit 1";
            Log_cursor = W_db.rawQuery(selectQuery, null);
            if (Log_cursor.getCount() > 0) {
                Log_cursor.moveToFirst();
                Long TimeStamp = Log_cursor.getLong(0);
                Long SpanTime = (System.currentTimeMillis() - TimeStamp) / 1000;
                // 90 days in seconds: 90 × 86400 = 7776000; EventTime is read as milliseconds,
                // hence the division by 1000 above.
                Long three_month = (long) 7776000;
                if (SpanTime > three_month) {
                    ContentValues data_device = new ContentValues();

                    GlobalVar.MK_lowBattery = 0;
                    Battery.set(i, 0);
                    data_device.put("LowBattery", GlobalVar.MK_lowBattery);
                    W_db.update("tbDeviceList", data_device, "DID_Str=? and SN_Str='00'", new String[]{DID_Str_Admin.get(i)});
                }
                // Whole days elapsed, rounded down.
                int DiffDay = (int) ((System.currentTimeMillis() - Log_cursor.getLong(0)) / (1000 * 60 * 60 * 24));

                String Date_Str = MyApp.mSDF.format(new Date(Log_cursor.getLong(0))).substring(0, 10);
                String Now_Date = MyApp.mSDF.format(new Date(System.currentTimeMillis())).substring(0, 10);
                // The same calendar date shows the "day" text; otherwise N days ago, and a
                // different date less than 24 hours back still reads as 1, e.g. an event at 23:00
                // seen at 08:00 next morning gives DiffDay 0 and "1".
                if (Date_Str.equals(Now_Date)) {
                    Batt_Date = getString(R.string.Mute_Day);
                } else if (DiffDay > 0) {
                    Batt_Date = Integer.toString(DiffDay) + " " + getString(R.string.Mute_Ago);
                } else
                    Batt_Date = String.valueOf(1) + " " + getString(R.string.Mute_Ago);

                // Battery_Date was cleared at the start, so add(i, ...) appends in DID_Str_Admin
                // order.
                Battery_Date.add(i, Batt_Date);
                Log_cursor.close();
            } else {
                // No log at all: today's date, formatted by df.
                Batt_Date = df.format(new Date(System.currentTimeMillis()));
                Battery_Date.add(i, Batt_Date);
                Log_cursor.close();
            }
        }
        if (Log_cursor != null) Log_cursor.close();
    }

    /**
     * Runs on a new thread: loads the FID through DB_Operation, takes the hex of
     * IdoDep_Interface.Pair_DID as the DID, fetches server info, then queues a claim request for
     * that lock; failures are only printed.
     */
    private static void Prepare_ClaimLock(final Handler mMsg, final Context mContext) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final DB_Operation db = new DB_Operation(mContext);

                    db.GetFID();
                    String DID_Str = String_Byte.bytArrayToHex(IdoDep_Interface.Pair_DID);
                    UtilityApi.getServerInfo();
                    Request_ClaimLock request = new Request_ClaimLock(mContext, DID_Str, true);
                    PendingRequestMaker.singleton(mContext).put(request);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    // ShowWifi
    private void ShowWifi(final String Connect) {
        // Shows a dialog only when Wi-Fi is not connected; its button turns Wi-Fi on through
        // WifiManager.
        final WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);


        if (!Wifi_isConnected(OnlyListData.this)) {
            final CustomDialog dlg = new CustomDialog(OnlyListData.this);

            dlg.show();
            dlg.setMessageText(R.string.Tran_Wifi_disable_content_1);
            dlg.setTitleText(R.string.Tran_Wifi_disable_title);
            dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(boolean NoParam) {
                    wifi.setWifiEnabled(true);

                }
            }, false, 0);
        }
    }


    private boolean Wifi_isConnected(Context context) {
        // Returns false when the connectivity service or the Wi-Fi network info is missing.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = null;
        if (connectivityManager != null)
            network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network == null)
            return false;
        return network.isConnected();
    }


    /**
     * Rebuilds the whole page from the database; onResume calls it every time, so each return to
     * the page reloads the list.
     */
    private void ReRun() {
        setContentView(R.layout.only_list_page);
        if (helper == null)
            helper = new API_DBHelper(this);
        if (W_db == null || !W_db.isOpen())
            W_db = helper.getWritableDatabase();
        mMsg = new MyHandler(this, helper);
        findViewById(R.id.rightMenuSep).setVisibility(View.GONE);
        findViewById(R.id.rightMenuBtn).setVisibility(View.GONE);
        findViewById(R.id.leftMenuSep).setVisibility(View.GONE);
        findViewById(R.id.leftMenuBtn).setVisibility(View.GONE);
        findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);
        lv = (ListView) findViewById(R.id.dataList);
        // The DID lists are cleared only here, so every load below starts from empty lists.
        DID_Str_Admin.clear();
        DID_Str_Client.clear();
        DID_Str_All.clear();
        FWList = new UserInfoWrapper.FW_List();


        try {
            Intent i = getIntent();
            if (i != null) {
                mode = i.getIntExtra("input_mode", 0);
                if (mode == 5) {    // FW update
                    // Firmware mode uses the adapter's "FW_Update" layout.
                    mAdapter = new SectionedListAdapter(this, "FW_Update");
                } else
                    mAdapter = new SectionedListAdapter(this, "");

                // Modes 1 and 8 show the first ClientStepQty clients at once and
                // ShowClient_overQty appends the rest; GetClientList, FillData and EditClientUI
                // must run in that order because each fills what the next reads.
                if (mode == 1 || mode == 8) {
                    // EditClient

                    String GetTitle = getString(R.string.edit_user);
                    ((TextView) findViewById(R.id.titleText)).setText(GetTitle);

                    dataA = new SectionedListAdapter.SectionData();
                    dataA.sectionHeader = getString(R.string.Tran_UserList); // "USER LIST";
                    dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();

                    GetClientList(0, ClientStepQty);
                    FillData(lv, "EditClient", 0, ClientStepQty);
                    EditClientUI(0);

                    MainLockData = new ArrayList<SectionedListAdapter.SectionData>();
                    MainLockData.add(dataA);
                    mAdapter.setActionMode(1);
                    mAdapter.setOnItemClickListener(onItemClick);

                    mAdapter.setSectionList(MainLockData);

                    LogShow.Log_Show("SysTime", "before_thread:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                    file_stream.writeText_continue("Info", "Systime.txt", "before_thread:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    new Thread(new ShowClient_overQty(lv, this)).start();

                } else if (mode == 2 || mode == 4 || mode == 5 || mode == 6 || mode == 7) {
                    // EditLock
                    dataA = new SectionedListAdapter.SectionData();

                    dataA.sectionHeader = getResources().getString(R.string.lock_list);
                    dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();

                    // Every lock-list mode loads up to LockMaxQty rows in one go with Type "All".
                    GetLockList("All", 0, LockMaxQty);

                    int Qty = LockDelete.LockData.size();
                    if (mode == 5) {
                        String GetTitle = getString(R.string.UI_FW_Update);
                        ((TextView) findViewById(R.id.titleText)).setText(GetTitle);
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int j = 0; j < Qty; j++)
                        {
                            // Firmware rows start with the current version and a blank status;
                            // Url_Recive rebuilds them as replies arrive.
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), FWList.FW_All.get(j), "", false, FWList.FW_New.get(j), "", "", "", ""));
                        }

                        if (!W_db.isOpen())
                            W_db = helper.getWritableDatabase();
                        // FW_Handle runs on its own thread and registers Url_Recive before sending
                        // the queries.
                        new Thread(new FW_Handle(W_db, helper, this)).start();   // Jump to FW_Update
                    } else if (mode == 6) {

                        String GetTitle = getString(R.string.UI_title_P2P);
                        ((TextView) findViewById(R.id.titleText)).setText(GetTitle);
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int j = 0; j < Qty; j++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", ""));
                        }
                    } else if (mode == 7) {

                        String GetTitle = getString(R.string.UI_OTA_access_1);
                        ((TextView) findViewById(R.id.titleText)).setText(GetTitle);
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int j = 0; j < Qty; j++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", ""));
                        }
                    } else {
                        ((TextView) findViewById(R.id.titleText)).setText(R.string.title_add_lock);
                        for (int j = 0; j < Qty; j++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", ""));
                        }
                    }
                    ArrayList<SectionedListAdapter.SectionData> testLockData = new ArrayList<SectionedListAdapter.SectionData>();
                    testLockData.add(dataA);

                    // Mode 4 uses action mode 1 and opens the log of the tapped lock.
                    if (mode == 4) {
                        ((TextView) findViewById(R.id.titleText)).setText(R.string.view_log);
                        mAdapter.setActionMode(1);
                        mAdapter.setOnItemClickListener(onItemClick);
                    }
                    mAdapter.setSectionList(testLockData);

                } else if (mode == 3 || mode == 9) {
                    // Modes 3 and 9 show the admin section first; the guest section is added
                    // later.
                    MainLockData = new ArrayList<SectionedListAdapter.SectionData>();
                    ((TextView) findViewById(R.id.titleText)).setText(R.string.title_edit_lock);
                    dataA = new SectionedListAdapter.SectionData();
                    dataA.sectionHeader = getResources().getString(R.string.admin);                        // "Admin"
                    dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();
                    boolean run_subUI = true;
                    // Only the first LockStepQty admin locks are loaded here; when none exist the
                    // guest section is built at once and no loader thread starts.
                    GetLockList("Admin", 0, LockStepQty);     // Admin
                    if (LockDelete.LockData.size() == 0) {
                        Admin_zeroTag = true;
                        dataA = new SectionedListAdapter.SectionData();
                        run_subUI = false;
                        EditLockClientUI(MainLockData);
                    } else {
                        EditLockAdminUI(0);
                        MainLockData.add(dataA);

                    }
                    mAdapter.setOnLongItemClickListener(onLongLockClick);
                    mAdapter.setOnItemClickListener(onItemClick);
                    mAdapter.setSectionList(MainLockData);
                    // The loader appends the remaining admin locks, and its broadcast makes
                    // List_Recive add the guest section.
                    if (run_subUI)
                        new Thread(new ShowParam_over20(lv, this)).start();
                }
            }

            HasRun = true;
            LogShow.Log_Show("SysTime", "before_mAdapter.notifyDataSetChanged:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
            file_stream.writeText_continue("Info", "Systime.txt", "before_mAdapter.notifyDataSetChanged:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            mAdapter.notifyDataSetChanged();
            LogShow.Log_Show("SysTime", "after_mAdapter.notifyDataSetChanged:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
            file_stream.writeText_continue("Info", "Systime.txt", "after_mAdapter.notifyDataSetChanged:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            lv.setAdapter(mAdapter);

            // Closes the page when its mode has nothing to list.
            Checkclose();
            SwipeRefreshLayout swipeLayout;
            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.SwipeLayoutList);
            SwipeExtend sExtend;
            sExtend = new SwipeExtend(swipeLayout, lv, this, true);
        } catch (Exception ex) {
        }
    }


    /**
     * Turns admin rows from index StartQty on into list items: type 4 for locks marked in
     * LockDelete.NO, else type 1, carrying battery, sync mark, model, battery age, mute state,
     * access sync, lock type and unread flag. Nothing is added while Param_Mute is empty.
     */
    private void EditLockAdminUI(int StartQty) {
        for (int j = StartQty; j < LockDelete.LockData.size(); j++) {
            Admin_zeroTag = false;
            if (j == 249)
                Admin_zeroTag = false;

            if (GetParamList.Param_Mute.size() > 0) {
                // Param_Mute value "01" shows the lock as muted.
                boolean MuteV = GetParamList.Param_Mute.get(j).equals("01");

                String Access_S = LockDelete.AccessSync.get(j);
                String unRead = LockDelete.unRead.get(j);

                if (LockDelete.NO.get(j).equals("1")) {
                    dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 4, Battery.get(j), false
                            , LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "", Battery_Date.get(j), MuteV, "", "", Access_S, LockDelete.Lock_Type.get(j), unRead));
                } else {
                    dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, Battery.get(j), false
                            , LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "", Battery_Date.get(j), MuteV, "", "", Access_S, LockDelete.Lock_Type.get(j), unRead));
                }
            }
        }
    }


    /**
     * Builds the guest section from a fresh guest load; an empty load sets Client_zeroTag and adds
     * no section. The guest load clears LockDelete, so admin rows must already have been turned
     * into items.
     */
    private void EditLockClientUI(ArrayList<SectionedListAdapter.SectionData> testLockData) {

        SectionedListAdapter.SectionData dataB = new SectionedListAdapter.SectionData();

        dataB.sectionHeader = getResources().getString(R.string.guest);                        // "Guest";
        dataB.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();
        GetLockList("Client", 0, LockMaxQty);
        if (LockDelete.LockData.size() != 0) {
            for (int j = 0; j < LockDelete.LockData.size(); j++) {
                Client_zeroTag = false;
                String unRead = LockDelete.unRead.get(j);
                dataB.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 2, 5, false, ""
                        , LockDelete.ModalType_client.get(j), "", "", false, "", "", "", "", unRead));
            }

            testLockData.add(dataB);
        } else {
            Client_zeroTag = true;
        }
    }

    /**
     * Turns client rows from StartQty on into items; each client type letter maps to its own item
     * type, and a client marked for deletion gets a separate type, the deletion flag and no access
     * sync text, e.g. "C" gives 5, or 10 when marked. A letter outside the listed ones adds no
     * item.
     */
    private void EditClientUI(int StartQty) {
        int Qty = ClientData.size();

        for (int j = StartQty; j < Qty; j++) {
            String Access_S = ClientDelete.AccessSync.get(j);
            String unRead = ClientDelete.unRead.get(j);

            // ClientDeleteList
            if (!ClientDelete.NO.get(j).equals("1")) {
                if (ClientDelete.ClientType.get(j).equals("C"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 5, false, "", "", "", "", Access_S, unRead));
                else if (ClientDelete.ClientType.get(j).equals("M"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 6, false, "", "", "", "", Access_S, unRead));
                else if (ClientDelete.ClientType.get(j).equals("P"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 7, false, "", "", "", "", Access_S, unRead));
                else if (ClientDelete.ClientType.get(j).equals("F"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 8, false, "", "", "", "", Access_S, unRead));//Float
                else if (ClientDelete.ClientType.get(j).equals("O"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 22, false, "", "", "", "", Access_S, unRead));//On OTA
                else if (ClientDelete.ClientType.get(j).equals("Q"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 24, false, "", "", "", "", Access_S, unRead));
                else if (ClientDelete.ClientType.get(j).equals("2"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 9, false, "", "", "", "", Access_S, unRead));//Open client
            } else {
                if (ClientDelete.ClientType.get(j).equals("C"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 10, true, "", "", "", "", "", unRead));
                else if (ClientDelete.ClientType.get(j).equals("M"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 11, true, "", "", "", "", "", unRead));
                else if (ClientDelete.ClientType.get(j).equals("P"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 12, true, "", "", "", "", "", unRead));
                else if (ClientDelete.ClientType.get(j).equals("F"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 13, true, "", "", "", "", "", unRead));//Float
                else if (ClientDelete.ClientType.get(j).equals("O"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 23, true, "", "", "", "", "", unRead));//on ota
                else if (ClientDelete.ClientType.get(j).equals("Q"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 25, true, "", "", "", "", "", unRead));
                else if (ClientDelete.ClientType.get(j).equals("2"))
                    dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 14, true, "", "", "", "", "", unRead));//Open client
            }
        }

    }


    // Closes the page when there is nothing left to list for the current mode
    private void Checkclose() {
        // Mode 0 never closes the page. Mode 1 closes when no client with SN_Str other than '00'
        // exists, mode 4 when no owned lock is visible, and the others when no visible lock passes
        // the mode's filter; mode 7 also requires Otp1 '1'.
        if (W_db != null && mode != 0) {
            if (!W_db.isOpen())
                W_db = helper.getWritableDatabase();
            if (mode == 1) {
                String selectQuery = "select * FROM tbClientList where SN_Str<>'00' ";
                Cursor cursor = W_db.rawQuery(selectQuery, null);
                if (cursor.getCount() == 0)
                    finish();
                cursor.close();
            } else if (mode == 4) {
                String selectQuery = "select * FROM tbDeviceList where SN_Str='00' and HideLock<>'0' order by Lock_TwoNM";
                Cursor cursor = W_db.rawQuery(selectQuery, null);
                if (cursor.getCount() == 0)
                    finish();
                cursor.close();
            } else {
                String selectQuery;
                if (mode == 3)
                    selectQuery = "select * FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";
                else if (mode == 6)
                    selectQuery = "select * FROM tbDeviceList where HideLock<>'0' and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 order by Lock_TwoNM";
                else if (mode == 7)
                    selectQuery = "select * FROM tbDeviceList where HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and Otp1='1'";
                else
                    selectQuery = "select * FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";
                Cursor cursor = W_db.rawQuery(selectQuery, null);
                if (cursor.getCount() == 0)
                    finish();
                cursor.close();
            }
        }
    }

    // Loads the admin locks beyond the first LockStepQty
    class ShowParam_over20 implements Runnable {
        private Context mContext;
        private ArrayList<SectionedListAdapter.SectionData> testLockData;

        public ShowParam_over20(ListView lv, Context mContext) {
            this.mContext = mContext;
            this.testLockData = testLockData;
        }

        @Override
        public void run() {
            // The thread only hands the work to the main thread, so the lists and the adapter are
            // changed there; the work runs after the current onResume has returned.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Offset LockStepQty, count LockMaxQty: the rows past the first page,
                        // appended to the lists.
                        GetLockList("Admin", LockStepQty, LockMaxQty);
                        // This page appends, so the size also counts first-page rows and is zero
                        // only when no admin lock exists.
                        if (LockDelete.LockData.size() == 0) {
                            Admin_zeroTag = true;
                            dataA = new SectionedListAdapter.SectionData();
                        } else {
                            EditLockAdminUI(LockStepQty);
                        }

                        // UpdateUI is set right after sendBroadcast; the receiver runs later on
                        // the main thread, after this work ends, so it sees true.
                        Intent intent = new Intent("com.android.list_filter");
                        mContext.sendBroadcast(intent);
                        UpdateUI = true;
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    // Loads the clients beyond the first ClientStepQty
    class ShowClient_overQty implements Runnable {
        private Context mContext;
        private ListView lv;

        public ShowClient_overQty(ListView lv, Context mContext) {
            this.mContext = mContext;
            this.lv = lv;
        }

        @Override
        public void run() {

            // Same pattern for clients: rows past ClientStepQty are loaded, marked and appended on
            // the main thread, then announced by broadcast.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        LogShow.Log_Show("SysTime", "before_GetClientList:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                        file_stream.writeText_continue("Info", "Systime.txt", "before_GetClientList:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                        GetClientList(ClientStepQty, ClientMaxQty);
                        FillData(lv, "EditClient", ClientStepQty, ClientMaxQty);
                        EditClientUI(ClientStepQty);

                        Intent intent = new Intent("com.android.list_filter");
                        mContext.sendBroadcast(intent);
                        LogShow.Log_Show("SysTime", "After_broadcast:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                        file_stream.writeText_continue("Info", "Systime.txt", "After_broadcast:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                        UpdateUI = true;
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }


    // Queries the latest firmware for each lock model
    class FW_Handle implements Runnable {
        /**
         * Uses the handle ReRun passed in rather than reopening one.
         */
        private SQLiteDatabase W_db;
        private API_DBHelper helper;
        private Context mContext;

        public FW_Handle(SQLiteDatabase W_db, API_DBHelper helper, Context mContext) {
            this.W_db = W_db;
            this.helper = helper;
            this.mContext = mContext;
        }

        public void run() {
            // The receiver is registered before any query is sent, so no reply arrives unheard.
            IntentFilter filter = new IntentFilter(RECI_COAST);
            myrecive = new Url_Recive();
            StopReceiver = false;
            registerReceiver(myrecive, filter);
            Cursor modal_cursor = null;
            try {
                // DISTINCT over DID_Str and FW_Ver yields one row per visible owned lock; each row
                // starts a firmware query for its model prefix and current version.
                String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where SN_Str='00' and HideLock<>'0' order by Lock_TwoNM";
                modal_cursor = W_db.rawQuery(selectQuery, null);
                modal_cursor.moveToFirst();
                for (int j = 0; j < modal_cursor.getCount(); j++) {
                    new API_FW_Query(OnlyListData.this, modal_cursor.getString(0).substring(0, 4), modal_cursor.getString(1), false);
                    modal_cursor.moveToNext();
                }
                modal_cursor.close();
            } catch (Exception ex) {
            }
        }

    }


    /**
     * Handles "com.android.list_filter": after a loader's broadcast it adds the guest section in
     * lock modes and refreshes; any other broadcast while HasRun is false recreates the page.
     */
    private class List_Recive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (UpdateUI) {
                    if (mode != 1 && mode != 8) {
                        // In modes 1 and 8 the loader has already appended the client rows, so
                        // only lock modes add a section here.
                        EditLockClientUI(MainLockData);
                        mAdapter.notifyDataSetChanged();
                    }
                    MyApp.State_ReStart = "";
                }
                else{
                    if(!HasRun)
                        recreate();
                }
                UpdateUI = false;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Message 1 reopens the database through API_DBHelper.getInstance and shows
     * GlobalVar.ErrorStatus in the shared dialog.
     */
    class MyHandler extends Handler {
        private Context mContext;
        private API_DBHelper helper;

        public MyHandler(Context context, API_DBHelper helper) {
            mContext = context;
            this.helper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    helper = API_DBHelper.getInstance(mContext);
                    W_db = helper.getWritableDatabase();
                    API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, OnlyListData.this, W_db, false, null, dlg);
                    break;
            }
            super.handleMessage(msg);
        }
    }


    private class Url_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called once per firmware reply; the "Url_info" JSON is parsed into Firmware, and
            // null means it did not parse.
            String getUrl = intent.getStringExtra("Url_info");
            String status = intent.getStringExtra("Url_info_status");
            Firmware fw_root = Json.toObject(getUrl, Firmware.class);

            Firmware new_f = Json.toObject(getUrl, Firmware.class);
            // A reply that does not parse and is not "default" is treated as no connection: the
            // Wi-Fi dialog appears once, and StopReceiver blocks later ones.
            if (new_f == null && !getUrl.equals("default")) {

                if (!StopReceiver) ShowWifi("NG");
                StopReceiver = true;

            } else {
                // Otherwise every firmware row is rebuilt from FWList in DID_Str_Admin order; in
                // mode 5, LockData, ModalType, DID_Str_Admin and FWList were filled in the same
                // loop, so index i is the same lock in all.
                dataA.dataList.clear();
                for (int i = 0; i < DID_Str_Admin.size(); i++) {
                    String FilePath = GlobalVar.imagePhth + "FW/" + DID_Str_Admin.get(i).substring(0, 4);
                    String FileNM = API_SetProperty.ModalTypeTable(DID_Str_Admin.get(i), "file", OnlyListData.this);
                    boolean newVersion1 = false;
                    boolean newVersion2 = false;

                    if (new_f != null) {
                        // A newer firmware counts when either the local firmware file for the
                        // model or the server version is newer than the lock's current version.
                        newVersion1 = file_stream.CheckVersion(FilePath, FileNM, FWList.FW_All.get(i), false);
                        newVersion2 = file_stream.CompareVersion(new_f.version, FWList.FW_All.get(i));
                    }

                    // "NOT FOUND" marks a lock up to date only while no version has been recorded
                    // for it, so an earlier reply that gave it a version is kept.
                    if (status.equals("NOT FOUND")) {
                        if (FWList.Url_Ver.get(i).equals("")) {
                            String getFW_Status = context.getResources().getString(R.string.FWUpdated);
                            FWList.FW_New.set(i, getFW_Status);
                        }

                    } else if (DID_Str_Admin.get(i).subSequence(0, 4).equals(new_f.model)) {
                        // Only locks whose model prefix equals the reply's model change; the
                        // reply's version is saved so a tap in mode 5 passes it to the firmware
                        // page.
                        FWList.Url_Ver.set(i, new_f.version);

                        if (newVersion1 || newVersion2) {
                            String getFW_Status = context.getResources().getString(R.string.FW_Available);
                            FWList.FW_New.set(i, getFW_Status);
                        } else {
                            String getFW_Status = context.getResources().getString(R.string.FWUpdated);
                            FWList.FW_New.set(i, getFW_Status);
                        }
                    }

                    dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1, 5, false, "", LockDelete.ModalType.get(i), FWList.FW_All.get(i), "", false, FWList.FW_New.get(i), "", "", "", ""));
                }

            }
            try {
                // The adapter shows the rebuilt rows; a failure here is ignored.
                mAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }
        }
    }
}
