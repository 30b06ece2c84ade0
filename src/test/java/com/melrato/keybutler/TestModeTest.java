/*
 * Drives the Setting screen through its hidden tap sequence and password into More_activity under
 * Robolectric. It then checks that each test-data button adds three rows and that the delete
 * buttons remove them while leaving other rows. pairedLock seeds the rows a pairing leaves so the
 * log and client buttons have a lock to work on, and count reads one scalar through Seed.value.
 * The final steps type an address into the quantity field and press the right menu button, after
 * which Base.isProduction must be false.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.api.Base;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The hidden test mode: tap sequence, password, test data added and deleted, the testbed backend. */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
    /**
     * Hex form of the 16-byte did that pairedLock builds (first byte 4, the rest 0); it also names
     * the lock's own log table, tbLog_ followed by this string.
     */
    private static final String DID = "04000000000000000000000000000000";

    /**
     * The query must return a single integer value, because Integer.parseInt throws on anything
     * else Seed.value gives back.
     */
    static int count(String sql) {
        return Integer.parseInt(Seed.value(sql));
    }

    /** What pairing a lock leaves: the lock and its log table, this phone as its client, its last log line. */
    static void pairedLock() {
        SQLiteDatabase db = API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
        byte[] did = new byte[16], fid = new byte[16];
        did[0] = 4;
        fid[0] = 7;
        ContentValues lock = new ContentValues();
        lock.put("DID", did);
        lock.put("DID_Str", DID);
        lock.put("FID_Str", GlobalVar.FID_Get_Str);
        db.insert("tbDeviceList", null, lock);
        // The per-lock log table is created here by hand, because the Add test logs step writes
        // its rows into it.
        db.execSQL("CREATE TABLE tbLog_" + DID + " (SN INTEGER PRIMARY KEY AUTOINCREMENT, EventTime long, UserNM varchar(16),"
                + " Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, NickNM varchar(16),"
                + " OTA_log varchar(1), Adjust_Flag varchar(1))");
        ContentValues client = new ContentValues();
        client.put("DID", did);
        client.put("FID", fid);
        client.put("FID_Str", GlobalVar.FID_Get_Str);
        client.put("UserName", "Alice");
        db.insert("tbClientList", null, client);
        ContentValues log = new ContentValues();
        log.put("EventTime", System.currentTimeMillis());
        log.put("DID_Str", DID);
        // This row makes 50 the last LogSN the app holds for the lock, so the three test logs are
        // expected with LogSN 51, 52 and 53.
        log.put("LogSN", 50);
        db.insert("tbLog", null, log);
    }

    @Test
    public void passwordOpensTestDataScreenThatAddsAndDeletesTestData() {
        ActivityController<Setting> settings = Robolectric.buildActivity(Setting.class, SettingTest.settingsIntent()).setup();
        // Runs the tap sequence that TestModeRulesTest defines before the password is set.
        TestModeRulesTest.sequence(settings, new int[] {5, 5, 11});
        ((EditText) settings.get().findViewById(R.id.edt_PassWord)).setText("TEST_MODE_PASSWORD_PLACEHOLDER");
        shadowOf(Phone.app()).clearNextStartedActivities();
        // The test expects pausing the settings screen to switch on test mode and start
        // More_activity, which Phone.follow then picks up; the started-activity list was cleared
        // first so only that one is found.
        settings.pause();
        Activity more = Phone.follow(settings.get());
        assertTrue(more instanceof More_activity);
        assertTrue(MyApp.TestMode);
        assertTrue(settings.get().isFinishing());

        Phone.click(more, "Add test locks");   // no quantity: nothing added
        ((EditText) more.findViewById(R.id.edt_Qty)).setText("3");
        // Runs before any lock is paired, and three test locks are still expected.
        Phone.click(more, "Add test locks");   // no lock paired yet
        assertEquals(3, count("SELECT count(*) FROM tbDeviceList WHERE FW_Ver='TestFW'"));
        Phone.click(more, "Delete test locks");
        // The lock is seeded only after the first round of test locks is deleted, and the log and
        // client buttons are pressed after it exists.
        pairedLock();
        Phone.click(more, "Add test logs");
        assertEquals(3, count("SELECT count(*) FROM tbLog_" + DID + " WHERE UserNM='TestLog' AND LogSN IN (51, 52, 53)"));
        Phone.click(more, "Add test clients");
        assertEquals(3, count("SELECT count(*) FROM tbClientList WHERE UserName='TestUser'"));
        Phone.click(more, "Add test locks");
        assertEquals(3, count("SELECT count(*) FROM tbDeviceList WHERE FW_Ver='TestFW'"));
        Phone.click(more, "Delete test logs");
        Phone.click(more, "Delete test clients");
        Phone.click(more, "Delete test locks");
        assertEquals(0, count("SELECT count(*) FROM tbLog WHERE UserNM='TestLog'"));
        // Two rows are expected, the paired lock in tbDeviceList and Alice in tbClientList, so
        // every test row is gone.
        assertEquals("only the paired lock and its client stay", 2,
                count("SELECT (SELECT count(*) FROM tbDeviceList) + (SELECT count(*) FROM tbClientList)"));

        ((EditText) more.findViewById(R.id.edt_Qty)).setText("203.0.113.10");
        more.findViewById(R.id.rightMenuBtn).performClick();
        assertFalse(Base.isProduction);
    }
}
