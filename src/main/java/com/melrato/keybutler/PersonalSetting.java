/*
 * Edits the user's name, phone and e-mail stored in tbParam, and spreads a saved name across the
 * app. onCreate opens the database helper, wires the title-bar buttons and fills the fields from
 * tbParam. onResume reopens the databases that onStop closes, and replaces the e-mail with the
 * registration state from Infos. The save handler updates tbParam, tbDeviceList, tbClientList and
 * every tbLog table through UpdateLog, queues an account-update request and logs the rename,
 * sharing the new name through static GlobalVar and MyApp fields. The BackHome flag, taken from
 * the launching intent, decides whether leaving this screen opens MainActivity.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.file_stream;

import ralroRio.nfc.AppSetupActivity;

public class PersonalSetting extends Activity {

    private EditText name, eMail, tel;
    private ImageButton saveBtn;
    private TextView tvName;
    private View saveSep;
    /**
     * Both handles come from helper: they are opened in onCreate, reopened in onResume and closed
     * in onStop, so the click handlers depend on onResume having run after any earlier onStop.
     */
    private SQLiteDatabase R_db, W_db;
    private API_DBHelper helper;
    private Context mContext;
    private Infos mInfos;
    /**
     * Set to 1 when the launching intent carries AppSetupActivity.PassFirst as 1; the save
     * controls then show at once, and the next onStop opens MainActivity and resets this to 0.
     */
    private int BackHome = 0;

    /**
     * Attached to the e-mail label's long click; returning false leaves the long click unconsumed,
     * so the view's default long-click handling still runs.
     */
    View.OnLongClickListener onClearDB = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };


    /**
     * Returns RESULT_OK with return_home set, and Setting finishes itself on RESULT_OK for its
     * request 110, so this closes both screens; the button itself is hidden in onCreate, and
     * invisible views get no touches.
     */
    View.OnClickListener onHomeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent result = new Intent();
            result.putExtra("return_home", true);
            setResult(RESULT_OK, result);
            finish();
        }
    };

    View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveBtn.setVisibility(View.INVISIBLE);
            saveSep.setVisibility(View.INVISIBLE);

            // The first tbParam row must exist, because an empty result makes getString throw; the
            // name read here, before any update, is the old name passed to TransferLog_DB at the
            // end.
            String selectQuery = "SELECT UseNM FROM tbParam";
            Cursor param_cursor = R_db.rawQuery(selectQuery, null);
            param_cursor.moveToFirst();
            String OriginalNM = param_cursor.getString(0);

            // Trimmed text is written back into the fields so the screen shows exactly what gets
            // stored; an empty name becomes NUser, e.g. a name of three spaces trims to an empty
            // string and is saved as NUser.
            name.setText(name.getText().toString().trim());
            tel.setText(tel.getText().toString().trim());
            eMail.setText(eMail.getText().toString().trim());


            ContentValues data = new ContentValues();
            if(name.getText().toString().trim().equals("")) name.setText("NUser");
            data.put("UseNM", name.getText().toString().trim());
            data.put("UserPhone", tel.getText().toString().trim());
            data.put("eMail", eMail.getText().toString().trim());
            // A null where clause updates every row of tbParam.
            W_db.update("tbParam", data, null, null);

            GlobalVar.OwnNM = name.getText().toString().trim();
            // finish() only marks the activity to close after this handler returns, so everything
            // below still runs, including reads of the fields and databases.
            finish();

            ContentValues data_device = new ContentValues();
            ContentValues data_client = new ContentValues();
            // Column 8 of the matching client row is read before that row's UserName changes; with
            // no match NickNM stays empty, which makes UpdateLog write the current name field
            // instead.
            Cursor Client_cursor = R_db.rawQuery("SELECT * FROM tbClientList where FID_Str=?", new String[]{GlobalVar.FID_Get_Str});
            Client_cursor.moveToFirst();
            String NickNM = "";
            if(Client_cursor.getCount() > 0) {
                NickNM = Client_cursor.getString(8).trim();
            }
            // With no where clause, UR_NM_Sync becomes 1 on every tbDeviceList row.
            data_device.put("UR_NM_Sync", "1");
            data_client.put("UserName", name.getText().toString());
            W_db.update("tbDeviceList", data_device, null, null);
            W_db.update("tbClientList", data_client, "FID_Str= ?", new String[]{GlobalVar.FID_Get_Str});

            // The account update is queued on the singleton PendingRequestMaker rather than sent
            // from here.
            final Request_UpdateAccount r = new Request_UpdateAccount(mContext);
            PendingRequestMaker maker = PendingRequestMaker.singleton(mContext);
            maker.put(r);

            // UpdateLog runs here on the UI thread, while the databases are still open, and gets
            // column 8 of the client row as read before the update.
            new UpdateLog(NickNM, NickNM).run();

            // When the rename came from the setup flow (NowState ChangeUserNM), the app setup
            // screen opens next; NowState is cleared either way, so a later save won't repeat
            // this.
            if(MyApp.NowState.equals("ChangeUserNM")){
                Intent New_intent = new Intent();
                New_intent.setClass(PersonalSetting.this, AppSetupActivity.class);
                startActivity(New_intent);
            }
            MyApp.NowState = "";
            GlobalVar.UserNM = name.getText().toString();

            // The client with SN_Str 00 supplies the join time, read as milliseconds for Date and
            // formatted with MyApp.mSDF; without that row no transfer log is written.
            selectQuery = "select JoinTime from tbClientList where SN_Str='00' ";
            Client_cursor = R_db.rawQuery(selectQuery, null);
            Client_cursor.moveToFirst();

            if (Client_cursor.getCount() > 0) {
                String JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
                try {
                    // An IOException here is only printed; the database changes above stay in
                    // place.
                    TransferDB.TransferLog_DB("All_Locks" , JoinTime, OriginalNM, GlobalVar.UserNM );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            param_cursor.close();
            Client_cursor.close();
        }
    };

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit shows the save controls. The deletion below fires this watcher again, so
            // text over 16 bytes in the default charset (UTF-8 on Android) loses one trailing
            // character per pass until it fits; e.g. six 3-byte characters (18 bytes) drop to five
            // (15 bytes).
            saveBtn.setVisibility(View.VISIBLE);
            saveSep.setVisibility(View.VISIBLE);

            // Limit the name to 16 bytes
            if (s.toString().getBytes().length > 16)
                s.delete(s.length() - 1, s.length());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs a process-wide default handler. When GlobalVar.WriteDebug is the string true,
        // it appends the exception and a timestamp to log_monitor1.txt; in every case it then
        // finishes this activity and exits with status 1. It stays installed after this screen
        // closes, until something replaces it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String msg = ex.toString();
                if(GlobalVar.WriteDebug!=null) {
                    if (GlobalVar.WriteDebug.equals("true"))
                        file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- PersonalSetting,"
                                    + MyApp.mSDF.format(new Date(System.currentTimeMillis())) +"\n"+ msg, true);
                }
                finish();
                System.exit(1);
            }
        });

        helper = new API_DBHelper(this);
        R_db = helper.getReadableDatabase();
        W_db = helper.getWritableDatabase();
        mContext = this;
        setContentView(R.layout.personal_setting);

        Intent i = getIntent();
        BackHome = i.getIntExtra(AppSetupActivity.PassFirst, 0);

        ((TextView) findViewById(R.id.titleText)).setText(R.string.personal_setting);
        saveBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
        saveSep = findViewById(R.id.rightMenuSep);
        saveBtn.setImageResource(R.drawable.icon_save);
        saveBtn.setOnClickListener(onSaveClick);
        findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);
        findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

        name = (EditText) findViewById(R.id.name);
        eMail = (EditText) findViewById(R.id.eMail);
        tel = (EditText) findViewById(R.id.tel);

        // The watcher is attached before changeNMOnClick fills the name, so that fill fires it;
        // changeNMOnClick hides the save controls again afterwards.
        name.addTextChangedListener(watcher);
        eMail.setTextColor(eMail.getTextColors().withAlpha(100));
        eMail.setAlpha(100);
        tvName = (TextView) findViewById(R.id.tv_Email);
        tvName.setOnLongClickListener(onClearDB);

        changeNMOnClick(null);

        // With BackHome 1 the save controls show without any edit, so the loaded values can be
        // saved as they are.
        if(BackHome == 1){
            saveBtn.setVisibility(View.VISIBLE);
            saveSep.setVisibility(View.VISIBLE);
        }

        mInfos = Infos.singleton(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // onStop closed both handles, so they are reacquired here before any handler queries them
        // after a return to this screen.
        R_db = helper.getReadableDatabase();
        W_db = helper.getWritableDatabase();
        // Replaces the tbParam e-mail loaded in onCreate with the registered address or a
        // not-registered label; the save handler stores whatever text this field then shows.
        if (mInfos.hasEmail()) {
            eMail.setText(mInfos.getEmail());
        } else {
            eMail.setText(R.string.UI_OTA_NotRegister);
        }

        API_AllActivity ota = new API_AllActivity(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        if (R_db != null && W_db != null) {
            R_db.close();
            W_db.close();
        }

        MyApp.NowState = "";
        MyApp.NowPage = "PersonalSetting";

        // MainActivity is launched once; clearing BackHome keeps later stops from launching it
        // again.
        if(BackHome == 1){
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            BackHome = 0;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        MyApp.NowPage = "";
    }

    private void changeNMOnClick(View cv) {
        // SQLite column names ignore case, so Email here and eMail in the save handler name the
        // same column. Only the first row is used, and an empty table leaves the fields unchanged.
        String selectQuery = "SELECT UseNM, "
                + "UserPhone"
                +", Email FROM tbParam ";
        Cursor cursor = R_db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            name.setText(cursor.getString(0).trim());
            tel.setText(cursor.getString(1).trim());
            eMail.setText(cursor.getString(2).trim());
        }

        // The setText calls above fire the name watcher, which shows the save controls; hiding
        // them last makes the screen open with nothing to save.
        saveBtn.setVisibility(View.INVISIBLE);
        saveSep.setVisibility(View.INVISIBLE);

        cursor.close();
    }

    //=======================Sub Thread==========================================
    // Updates the user name in every log table for this FID
    class UpdateLog implements Runnable {

        private String NickNM;
        private String UserNM;


        public UpdateLog(String NickNM, String UserNM) {
            this.NickNM = NickNM;
            this.UserNM = UserNM;
        }

        @Override
        public void run() {

            try {

                String[] selectionArgs = {"tbLog%"};

                // Lists the tables whose names begin with tbLog; the trailing % is a LIKE
                // wildcard, and LIKE ignores ASCII case in SQLite.
                String Temp_Query = "SELECT name FROM sqlite_master WHERE name like '" + selectionArgs[0] + "' and type='table' ";

                Cursor table_cursor = W_db.rawQuery(Temp_Query, null);

                if (table_cursor.moveToFirst()) {

                    while (!table_cursor.isAfterLast()) {

                        String TableNM = table_cursor.getString(0);
                        String LogQuery = "SELECT * FROM " + TableNM + " where FID_Str=?";
                        Cursor Log_cursor = W_db.rawQuery(LogQuery, new String[]{GlobalVar.FID_Get_Str});
                        Log_cursor.moveToFirst();
                        ContentValues data_log = new ContentValues();
                        if (Log_cursor.getCount() > 0) {

                            // A non-empty NickNM makes the constructor's UserNM the stored name;
                            // otherwise the trimmed name field is read directly, so this must run
                            // while that view still holds the saved name. Every row with the
                            // current FID in the table is updated.
                            if (!NickNM.equals("")) {

                                data_log.put("UserNM", UserNM);
                                W_db.update(TableNM, data_log, "FID_Str=?", new String[]{GlobalVar.FID_Get_Str});

                            } else {
                                data_log.put("UserNM", name.getText().toString().trim());
                                W_db.update(TableNM, data_log, "FID_Str=?", new String[]{GlobalVar.FID_Get_Str});
                            }
                        }

                        Log_cursor.close();
                        table_cursor.moveToNext();
                    }
                }

                table_cursor.close();

            }catch (Exception e){

            }
        }
    }
}
