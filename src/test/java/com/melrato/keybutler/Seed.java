/*
 * Builds the database rows that pairing, a lock sync, phone-to-phone sharing, a parameter read and
 * a server claim leave behind. It does this by calling the app's own DB helpers and processing
 * code, then reads results back from the database and from the screens. Every writer goes through
 * db(), so seeded rows and the app's own queries see the same tables. For a given DID, adminLock
 * must run before client, because client writes into the lock's tbLog_ table and marks the owner's
 * SN 00 client row, and adminLock creates both. row and texts flatten a list row into "|text|"
 * segments so that a test can match whole texts.
 */
package com.melrato.keybutler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.melrato.keybutler.host.Phone;
import java.util.Random;
import nfc.api.API_DBHelper;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;
import org.junit.Assert;

/**
 * Test data: the rows pairing, a lock sync and phone-to-phone sharing leave in the app's database,
 * written through the app's own DB helpers with the arguments those steps pass; and reading the screens.
 */
final class Seed {
    /**
     * Stored as the lock's type string; adminLock compares against MIME_OTA to choose the "1" or
     * "0" flag it passes.
     */
    static final String MIME = "melrato/odin/000/05/05/00";
    static final String MIME_OTA = "melrato/odin/000/05/05/02"; // capability bit 1: online keys
    /**
     * Fixed seed 7, so fid() gives the same sequence of FIDs on every run as long as the calls
     * come in the same order.
     */
    private static final Random RANDOM = new Random(7);

    private Seed() {}

    static SQLiteDatabase db() {
        // The app's helper instance for the application context, so these writes land in the
        // database the app reads.
        return API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
    }

    private static String owner() {
        // The owner name the app has stored; used as the owner of admin locks and as the user of
        // the owner's client rows.
        return new DB_Operation(Phone.app()).GetUserNM();
    }

    /**
     * Puts the model in the first two bytes (big-endian) and n in the last byte, with zeros in
     * between. For example, did(0x0400, 1) gives hex 0400 followed by 26 zeros and then 01. Bits
     * of model above 16 and of n above 8 are dropped.
     */
    static byte[] did(int model, int n) {
        byte[] did = new byte[16];
        did[0] = (byte) (model >> 8);
        did[1] = (byte) model;
        did[15] = (byte) n;
        return did;
    }

    static byte[] fid() {
        byte[] fid = new byte[16];
        // Draws from the shared seeded RANDOM, so each call gives a different FID.
        RANDOM.nextBytes(fid);
        return fid;
    }

    /** A lock this phone paired (API_Pairing): lock row, the owner's client row SN 00, log table and pairing log. */
    static String adminLock(String name, byte[] did, String mime, long pairedAt) {
        SQLiteDatabase db = db();
        // The positional arguments follow what pairing passes; the flag just before db is "1" only
        // for MIME_OTA locks.
        API_DBHelper.appendDeviceList(name, "din", owner(), GlobalVar.simNum, did, new byte[] {0}, new byte[16],
                new byte[16], "", "", "", "", "", "", "1", "", "", "", "", "", "", "", "", "", "V1.02", 0,
                GlobalVar.FID_Get_Str, "", "", "0", "", "", "", "", 0, mime, "1", 0, "", new byte[16], "", "1",
                mime.equals(MIME_OTA) ? "1" : "0", db, "tbDeviceList");
        // The owner's client row takes SN {0}; client later finds this row through SN_Str='00' to
        // mark it unread.
        API_DBHelper.appendClientList(did, name, new byte[] {0}, owner(), "Y", "", pairedAt, "", "", "", "", "",
                GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", db,
                "tbClientList");
        String didStr = String_Byte.bytArrayToHex(did);
        // Each lock has a log table named after its DID hex. IF NOT EXISTS lets the same DID be
        // seeded twice without an error.
        db.execSQL("Create table IF not EXISTS tbLog_" + didStr + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long ,"
                + " UserNM varchar(16) , Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer,"
                + " NickNM varchar(16),  OTA_log varchar(1), Adjust_Flag varchar(1));");
        // The pairing entry also goes into the common tbLog table.
        API_DBHelper.appendLog(pairedAt, owner(), 0, did, GlobalVar.FID_Get_Str, -1, "", "", "0", db, "tbLog");
        // The DID hex is the suffix of the lock's log table, and tests use it in their queries.
        return didStr;
    }

    /** A client a lock sync added (Sync_Response): its row, a log line, the unread mark on the owner's row. */
    static String client(byte[] did, int sn, String name, String type, String email) {
        // Each call draws a fresh FID. To make one user a client of several locks, pass the same
        // FID to the other overload.
        return client(did, sn, name, type, email, fid());
    }

    static String client(byte[] did, int sn, String name, String type, String email, byte[] fid) {
        SQLiteDatabase db = db();
        String fidStr = String_Byte.bytArrayToHex(fid);
        // The SN is a single byte, so an sn above 255 wraps around.
        API_DBHelper.appendClientList(did, "", new byte[] {(byte) sn}, name, "Y", "", System.currentTimeMillis(), "", "",
                "", "", "", fid, fidStr, type, null, null, null, 0, 0, "", "", email, "1", 0, "1", "1", db, "tbClientList");
        String didStr = String_Byte.bytArrayToHex(did);
        ContentValues log = new ContentValues();
        log.put("EventTime", System.currentTimeMillis());
        log.put("UserNM", name);
        log.put("Event", 1);
        log.put("DID_Str", didStr);
        log.put("FID_Str", fidStr);
        // If adminLock has not created tbLog_ for this DID, SQLiteDatabase.insert returns -1
        // instead of throwing, and the log line is silently missing.
        db.insert("tbLog_" + didStr, null, log);
        ContentValues unread = new ContentValues();
        unread.put("Unread", "1");
        // Only the owner's row for this lock (SN_Str '00') gets the unread mark.
        db.update("tbClientList", unread, "DID_Str= ? and SN_Str='00'", new String[] {didStr});
        // The FID hex is the key tests use to find this user's rows across locks.
        return fidStr;
    }

    /** A lock another phone shared with this one (API_PRCProcess): lock row under its admin's name, own client row. */
    static void guestLock(String name, String admin, byte[] did, int sn) {
        SQLiteDatabase db = db();
        // The admin's name is stored as the lock's owner, and the SN given by the share is stored
        // on the lock row. It passes null where adminLock passes a 16-byte array.
        API_DBHelper.appendDeviceList(name, "din", admin, GlobalVar.simNum, did, new byte[] {(byte) sn}, new byte[16],
                new byte[16], "", "P", "", "", "", "", "1", "", "", "", "", "", "", "", "", "", "", 0,
                GlobalVar.FID_Get_Str, "", "", "", "", "", "", "", 0, MIME, "1", 0, "", null, "", "", "1", db, "tbDeviceList");
        // This phone's own client row on the shared lock is flagged "N", where adminLock's owner
        // row uses "Y".
        API_DBHelper.appendClientList(did, "din", new byte[] {(byte) sn}, owner(), "N", "", System.currentTimeMillis(),
                "", "", "", "", "P", GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null, null, null, 0L, 0L, "", "", "",
                "1", 0, "1", "1", db, "tbClientList");
    }

    /** A parameter a lock sync read (API_SetProperty.GetProperty); sync "1": changed here, not sent yet. */
    static void param(byte[] did, int id, int value, String sync) {
        // The id and the value are one byte each, so numbers above 255 wrap around.
        API_DBHelper.appendModalParam(String_Byte.bytArrayToHex(did), new byte[] {(byte) id}, "", new byte[] {(byte) value},
                sync, db(), "tbModalParam");
    }

    /** The server's reply to this phone claiming an online lock (ClaimLock). */
    static void claim(byte[] did) {
        // Runs the app's claim processing on this database for the lock's DID hex.
        OTA_Data_Process.ClaimLockDB(Phone.app(), String_Byte.bytArrayToHex(did), db(), 0);
    }

    /** Asserts the screen (and the dialog on it) shows each of the texts. */
    static void shows(Activity screen, String... texts) {
        for (String text : texts)
            Assert.assertTrue(Phone.screen(screen), Phone.screen(screen).contains(text));
    }

    /** The first column of the first row found (a byte[] argument is a DID, as hex), or null. */
    static String value(String sql, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++)
            strings[i] = args[i] instanceof byte[] ? String_Byte.bytArrayToHex((byte[]) args[i]) : (String) args[i];
        Cursor cursor = db().rawQuery(sql, strings);
        // Returns null when the query returns no rows; the cursor is closed before returning
        // either way.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** The texts and icons of the list row that shows name, in screen order. */
    static String row(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.dataList);
        // Only rows the ListView has laid out are children, so a row scrolled off screen is not
        // found and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder out = new StringBuilder();
            texts(list.getChildAt(i), out);
            // The pipes keep "Bob" from matching a row that shows "Bobby".
            if (out.indexOf("|" + name + "|") >= 0)
                return out.toString();
        }
        throw new IllegalStateException("no row shows " + name);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append('|').append(((TextView) view).getText()).append('|');
        // For a TextView, only the right-hand compound drawable (index 2 of left, top, right,
        // bottom) counts as its icon.
        Drawable icon = view instanceof ImageView ? ((ImageView) view).getDrawable()
                : view instanceof TextView ? ((TextView) view).getCompoundDrawables()[2] : null;
        // Robolectric records a resource id only for drawables loaded from resources; those are
        // written out by entry name.
        if (icon != null && shadowOf(icon).getCreatedFromResId() > 0)
            out.append('|').append(view.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId())).append('|');
        // Recursing in child order keeps the output in view-tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
