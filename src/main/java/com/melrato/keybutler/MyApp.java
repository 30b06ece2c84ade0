/*
 * Android Application subclass whose onCreate runs once per process start. In order, it logs,
 * calls notifyBackendChanged on the Infos singleton, caches the NFC adapter, arms three
 * AlarmReceiver alarms, sets IsAppRun and starts Log_Service. It also acts as a shared registry
 * for the app. String constants name intent extras, int constants pick screen modes, and public
 * static fields hold state that other classes read and write directly. That static state lives
 * only as long as the process, so it returns to its initial values after every restart.
 */
package com.melrato.keybutler;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.text.SimpleDateFormat;

import nfc.api.Log_Service;

import ralroRio.nfc.AppSetupActivity;

public class MyApp extends Application {
    public static final String ACCESS_MODE = "access_mode";
    /**
     * Seven keys here hold the same "input_mode" string: LogList_, Guest_, User_, ChooseClient_,
     * OnlyList_, OnlyText_ and plain INPUT_MODE. An extra stored under any one of them is read
     * back under any of the others.
     */
    public static final String LogList_INPUT_MODE = "input_mode";

    public static final String INPUT_ITEM_MODE = "input_item_mode";
    public static final String INPUT_ACTION_MODE = "input_action_mode";
    public static final String INPUT_MODE = "input_mode";

    public static final String Guest_INPUT_MODE = "input_mode";
    public static final String User_INPUT_MODE = "input_mode";

    public static final String MessageActivity_INPUT_MODE = "msg_mode";
    public static final String MessageActivity_CommSN = "CommSN";
    public static final String MessageActivity_DID = "DID";
    public static final String MessageActivity_ClientNM = "ClientNM";
    public static final String MessageActivity_FID_Str="FID_Str";
    public static final String MessageActivity_PublicKey="PublicKey";
    public static final String MessageActivity_ProtocolVer="ProtocolVer";
    public static final String MessageActivity_SessionKey = "SeesionKey";
    public static final String MessageActivity_Account = "Account";
    public static final String MessageActivity_AccessRight = "AccessRight";
    public static final String MessageActivity_UnCredentialData = "UnCredentialData";
    public static final String MessageActivity_CredentialData ="CredentialData";
    public static final String MessageActivity_AccountPublicInfo = "AccountPublicInfo";

    public static final String CoreDB_PassRegister = "PassRegister";

    public static final String ChooseClient_INPUT_MODE = "input_mode";
    public static final String ChooseClient_Email_MODE = "email_mode";

    public static final String sender_pass ="sender_pass";

    public static final String ListFileter = "com.android.list_filter";
    public static final String FW_Version = "getFW";
    public static final String FW_Qty ="FW_Qty";
    public static final String FW_Desc ="FW_Desc";
    public static final String FW_Model = "FW_Model";
    public static final String OnlyList_INPUT_MODE = "input_mode";
    public static final String OnlyText_INPUT_MODE = "input_mode";
    public static final String OUTPUT_RETURN_HOME = "return_home";

    public static final int RESULT_RESULT_HOME_HANDLE = 110;

    /**
     * MODE_EDIT_* and User_MODE_EDIT_* use the same pair of values, 0 for user and 1 for lock, so
     * a value from one pair matches its counterpart in the other.
     */
    public static final int MODE_EDIT_LOCK = 1;
    public static final int MODE_EDIT_USER = 0;

    public static final int User_MODE_EDIT_USER = 0;
    public static final int User_MODE_EDIT_LOCK = 1;

    public static final int Guest_MODE_EDIT_LOCK = 1;

    public static final int ChooseClient_MODE_OTA = 1;
    public static final int ChooseClient_MODE_GetMail = 2;

    public static final int MODE_PAIR_SUCCESS = 0;

    public static final int ACCESS_RIGHT_UPDATE = 1;
    public static final int ACCESS_RIGHT_IPA = 2;
    public static final int ACCESS_RIGHT_P2P = 3;
    public static final int ACCESS_RIGHT_OTA_Add = 4;

    /**
     * OnlyList modes run from 1 to 9 with no gaps and no repeats, so each value selects exactly
     * one list.
     */
    public static final int OnlyList_MODE_USER_LIST = 1;
    public static final int OnlyList_MODE_LOCK_LIST = 2;
    public static final int OnlyList_MODE_EDIT_LOCK_LIST = 3;
    public static final int OnlyList_MODE_VIEW_LOGS =4;
    public static final int OnlyList_MODE_FW_Update = 5;
    public static final int OnlyList_MODE_P2P = 6;
    public static final int OnlyList_MODE_OTA_Lock = 7;
    public static final int OnlyList_MODE_GET_MAIL = 8;
    public static final int OnlyList_MODE_ClaimLock = 9;


    public static final int OnlyText_MODE_ADD_LOCK_PAIRING = 1;
    public static final int OnlyText_MODE_LEGAL_INFO = 2;
    public static final int OnlyText_MODE_ABOUT_MELRATO = 3;
    public static final int OnlyText_MODE_FW_UPDATE = 4;

    public static final int LogList_MODE_VIEW_LOG = 0;
    public static final int LogList_MODE_VIEW_LOG_USER = 1;

    public static final int ITEM_MODE_LOCK = 1;
    public static final int ITEM_MODE_KEY = 2;

    public static final int ACTION_MODE_ENTER = 1;
    public static final int ACTION_MODE_DELETE = 2;

    /**
     * Set in onCreate from NfcAdapter.getDefaultAdapter, which returns null on devices without NFC
     * hardware, so readers must check it for null before use.
     */
    public static NfcAdapter mAdapter;
    public static String NowState = "";
    public static String State_ReStart = "";
    public static String NowPage = "";
    public static String ClosePage = "";
    public static String PIN_IPA = "";
    public static String StartPairing = "";
    public static boolean TestMode = false;
    public static boolean InP2P = false;
    public static String Sync_Restart ="";
    /**
     * mSDF formats to whole seconds, while mSDF_min uses the same pattern with milliseconds after
     * a dot.
     */
    public static SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat mSDF_min = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static EditText pairing_din;
    public static EditText pairing_nm;
    public static boolean IsAppRun = false;

    @Override
    public void onCreate() {
        super.onCreate();

        MyLog.e("myapp", "oncreate");
        Infos.singleton(this).notifyBackendChanged();

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // All three alarms are scheduled again on every process start, not just on first install.
        scheduleForAlarms();

        // IsAppRun is set to true only here, and nothing in this class ever sets it back to false.
        IsAppRun = true;

        // The service is started on every process creation. If it is already running, startService
        // delivers another start command rather than creating a second instance.
        Intent i = new Intent(this, Log_Service.class);
        startService(i);

    }

    private void scheduleForAlarms(){
        AlarmReceiver.schedulePollerAlarm(this);
        AlarmReceiver.scheduleRequestAlarm(this);
        AlarmReceiver.scheduleGeneralAlarm(this);
    }

    //open the app setup screen in a new task
    private void initVariable(){

    	Intent i = new Intent(this,AppSetupActivity.class);
        // The flag is required because this context is the Application, not an Activity. Starting
        // an activity from a non-Activity context without it throws.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity is asynchronous, so NowState already holds "closeMain" by the time the
        // setup screen is created.
        NowState = "closeMain";
        startActivity(i);

    }

}
