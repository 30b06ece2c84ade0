/*
 * Registers an account against a fixture backend server, then saves the personal settings twice
 * through the settings screens. The first save is checked in tbParam, in the queued account update
 * and in the server's logged HTTPS calls. Before the second save, a client row and a log table
 * carrying this phone's FID are created by hand. The new name must then reach both, the log table
 * only after a wait.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Personal settings: the name, phone and e-mail are stored, the name follows into clients, logs and the server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingTest {
    /**
     * A 32-character lock id that names the hand-made log table tbLog_ + DID.
     */
    private static final String DID = "04000000000000000000000000000000";

    /**
     * Opens settings from home's right menu, then the personal setting entry, fills in the name
     * and phone, and saves. The screen must be finishing right after the save, and the finished
     * activity is returned.
     */
    private static Activity save(Activity home, String name, String phone) {
        home.findViewById(R.id.rightMenuBtn).performClick();
        Activity setting = Phone.follow(home);
        Phone.click(setting, setting.getString(R.string.personal_setting));
        Activity personal = Phone.follow(setting);
        ((EditText) personal.findViewById(R.id.name)).setText(name);
        ((EditText) personal.findViewById(R.id.tel)).setText(phone);
        personal.findViewById(R.id.rightMenuBtn).performClick();
        assertTrue(personal.isFinishing());
        return personal;
    }

    @Test
    public void savedProfileIsStoredAndTheNameFollowsEverywhere() throws Exception {
        BackendServer server = OtaFixture.server();
        Activity home = OtaFixture.register(server, Phone.launch(), "Alice", "alice@example.com");
        SQLiteDatabase db = API_DBHelper.getInstance(Phone.app()).getWritableDatabase();

        save(home, " Alicia ", "0912 345");   // no lock paired yet
        // The stored name is trimmed, " Alicia " becoming "Alicia", and the e-mail from
        // registration stays unchanged.
        assertEquals("Alicia|0912 345|alice@example.com", Seed.value("SELECT UseNM || '|' || UserPhone || '|' || eMail FROM tbParam"));
        Request[] queued = PendingRequestKeeper.singleton(Phone.app()).getAll();
        // The save queues an account update as the newest pending request.
        assertEquals(Operation.UPDATE_ACCOUNT, queued[queued.length - 1].operation);
        ShadowLog.clear();
        Phone.runServices();
        // Running the services sends the queued update. The first "Https" log line after the clear
        // must be a POST to the account update path answered with 200.
        assertTrue(ShadowLog.getLogsForTag("Https").get(0).msg.matches("POST \\S+/api/account/update/ -> 200 .*"));
        AccountApi.getPublicInfo("alice@example.com");   // the server's answer shows the name it holds
        // The second "Https" line is the public-info call, and its body carries the name the
        // server now holds.
        assertTrue(ShadowLog.getLogsForTag("Https").get(1).msg.contains("\"app_username\":\"Alicia\""));

        // a paired lock: this phone is its client and has a log line in its log table
        ContentValues client = new ContentValues();
        // This phone's FID on the row is what ties the client row to this phone.
        client.put("FID_Str", GlobalVar.FID_Get_Str);
        client.put("UserName", "Alicia");
        client.put("NickNM", "");
        db.insert("tbClientList", null, client);
        // The hand-made log table has only the columns SN, UserNM and FID_Str.
        db.execSQL("CREATE TABLE tbLog_" + DID + " (SN INTEGER PRIMARY KEY AUTOINCREMENT, UserNM varchar(16), FID_Str varchar(32))");
        db.execSQL("INSERT INTO tbLog_" + DID + " (UserNM, FID_Str) VALUES ('Alicia', ?)", new Object[] {GlobalVar.FID_Get_Str});

        save(home, "Bob", "");
        assertEquals("Bob", Seed.value("SELECT UserName FROM tbClientList"));
        // The log table is renamed after save returns, so the test polls until its UserNM reads
        // the new name.
        Phone.until(() -> "Bob".equals(Seed.value("SELECT UserNM FROM tbLog_" + DID)));
        assertEquals("Bob", Seed.value("SELECT UserNM FROM tbLog_" + DID));
    }
}
