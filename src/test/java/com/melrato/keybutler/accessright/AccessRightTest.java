/*
 * Drives AccessRightActivity through its views, opened with the access_mode and ACCESS_DATA extras
 * its callers use, and checks the AccessData it returns through AccessDataDecoder. Other tests
 * follow that data through AccessRight.SaveAccessRight, the tbAccessRight row, the code left in
 * AccessRight.temp_AccessData and the summary text, then back into the editor. The helpers at the
 * bottom tap views, fill in the picker dialogs and run the main looper, so each dialog change
 * takes effect before the next step. restore puts back the time zone and the uncaught-exception
 * handler that some tests change.
 */
package com.melrato.keybutler.accessright;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import com.melrato.keybutler.EditUserLockInfo;
import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.converter.AccessDataEncoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.util.Dates;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The access-right editor, driven through its views as its callers open it, and the access code it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AccessRightTest {
    /**
     * The code expected after choosing one time, compared byte for byte with temp_AccessData.
     */
    private static final byte[] ONCE = {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0x19, 0, 0};
    /**
     * JUnit creates a new instance for each test, so these fields hold the state from before that
     * test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Thread.setDefaultUncaughtExceptionHandler(handler); // EditUserLockInfo installs one that exits
    }

    /** Job: a period with a daily repeat, an until date and a single use, picked in the editor as the OTA share opens it. */
    @Test
    public void editorReturnsTheScheduleItsViewsSet() {
        // Mode 4 opens the editor as the OTA share does.
        Activity a = open(4, AccessRight.ToAccessData(AccessRight.Std_AccessData));
        pattern(a, R.string.by_period);
        // 22:00 tomorrow to 06:30 the day after: an overnight period under a day long, so daily is
        // offered.
        Calendar begin = day(1, 22, 0), end = day(2, 6, 30), until = day(11, 0, 0);
        click(a, R.id.begin_header);
        pickDateTime(begin);
        click(a, R.id.end_header);
        pickDateTime(end);
        click(a, R.id.repeat_header);
        pick(R.string.daily);
        click(a, R.id.until_header);
        pickUntil(until);
        click(a, R.id.one_time);
        // switching the pattern now would drop these edits: the editor asks first, cancel keeps them
        pattern(a, R.string.all_time);
        assertEquals(a.getString(R.string.dialogs_modify_warning_message), dialogText(R.id.dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        // After the cancel, the pattern still reads by period.
        assertEquals(a.getString(R.string.by_period), text(a, R.id.modes_text));
        // Confirming finishes the editor with its result.
        click(a, R.id.rightMenuBtn);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Map<String, Object> got = new AccessDataDecoder().decode(result(a));
        assertEquals(Mode.BY_DURATION, got.get("MODE"));
        // Millis are compared, so only the instant has to match.
        assertEquals(begin.getTimeInMillis(), ((Calendar) got.get("BEGIN_DATE_TIME")).getTimeInMillis());
        assertEquals(end.getTimeInMillis(), ((Calendar) got.get("END_DATE_TIME")).getTimeInMillis());
        assertEquals(Repeat.DAILY, got.get("REPEAT"));
        // The until value is compared by date only.
        assertEquals(ymd(until), ymd((Calendar) got.get("UNTIL")));
        assertEquals(Count.ONE_TIME, got.get("COUNT"));
    }

    /** Job: a client's schedule set from its screen is stored as the code, shown as text and read back into the editor unchanged. */
    @Test
    public void clientScheduleIsStoredShownAndReadBack() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")); // local midnight is 16:00 UTC the day before
        SQLiteDatabase db = start();
        byte[] did = {0x12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x34};
        String didStr = String_Byte.bytArrayToHex(did);
        API_DBHelper.appendDeviceList("Front door", "", "1", "", did, new byte[] {0}, new byte[0], new byte[0], "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0, "ad", "", "", "1", "", "", "", "", 0, "melrato/odin/000/05/05/xC", "1", 0, "ad", new byte[0], "", "", "", db, "tbDeviceList");
        // Bob is client SN 5 on this lock, with FID 0102.
        API_DBHelper.appendClientList(did, "", new byte[] {5}, "Bob", "0", "", 0, "", "", "", "", "", new byte[] {1, 2}, "0102", "C", new byte[0], new byte[0], new byte[0], 0, 0, "", "", "", "1", 0, "", "", db, "tbClientList");
        db.execSQL("Create table tbLog_" + didStr + "(SN INTEGER PRIMARY KEY AUTOINCREMENT, EventTime long, UserNM varchar(16), Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, NickNM varchar(16), OTA_log varchar(1), Adjust_Flag varchar(1));");
        // input_mode 0 together with the DID and FID extras opens this client's screen.
        Intent in = new Intent(Phone.app(), EditUserLockInfo.class).putExtra("input_mode", 0).putExtra("DID", didStr).putExtra("FID_Str", "0102");
        ActivityController<EditUserLockInfo> client = Robolectric.buildActivity(EditUserLockInfo.class, in).setup();
        // With no access row, the client shows the all-time summary.
        assertEquals(client.get().getString(R.string.summary_all_time), text(client.get(), R.id.tv_AccessRight));

        Activity a = edit(client); // the client has no access row yet
        pattern(a, R.string.by_period);
        click(a, R.id.all_day_switch_layout); // today 00:00 ~ tomorrow 00:00
        click(a, R.id.repeat_header);
        pick(R.string.weekly);
        click(a, R.id.until_header);
        // Until three weeks from today.
        pickUntil(day(21, 0, 0));
        // The dump taken before confirming is compared later with the reopened editor.
        String shown = Phone.screen(a);
        click(a, R.id.rightMenuBtn);
        // Restarting, delivering the editor's result and resuming reproduce the client screen's
        // return from the editor.
        client.restart();
        shadowOf(client.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        client.resume();

        // The client screen leaves the resulting code in the static temp_AccessData.
        byte[] code = AccessRight.temp_AccessData;
        assertEquals("03", String_Byte.bytArrayToHex(code).substring(0, 2));
        assertEquals("03c005a0", String_Byte.bytArrayToHex(code).substring(12, 20)); // 16:00 UTC, 1440 min
        Cursor row = db().rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[] {didStr, "0102"});
        // Exactly one row for this lock and client.
        assertEquals(1, row.getCount());
        row.moveToLast();
        AccessData stored = AccessRight.DB_ToAccessData(row);
        // The stored row and the code must decode to the same schedule.
        assertEquals(new AccessDataDecoder().decode(AccessRight.ToAccessData(code)), new AccessDataDecoder().decode(stored));
        // An all-day period from today's midnight to tomorrow's is summarised as today ~ today.
        String summary = ymd(day(0, 0, 0)) + " ~ " + ymd(day(0, 0, 0)) + "\n" + a.getString(R.string.weekly) + ", "
                + a.getString(R.string.until) + " " + ymd(day(21, 0, 0));
        assertEquals(summary, text(client.get(), R.id.tv_AccessRight));
        // Reopening the editor from the stored right shows the same screen as before confirming.
        assertEquals(shown, Phone.screen(edit(client)));
    }

    /** Job: all time and one time, picked as IPA pairing opens the editor, give the code's own constants. */
    @Test
    public void allTimeAndOneTimeGiveTheFixedCodes() throws Exception {
        SQLiteDatabase db = start();
        // A clone, so the edits the test makes to temp_AccessData leave Std_AccessData intact for
        // the comparison below.
        AccessRight.temp_AccessData = AccessRight.Std_AccessData.clone(); // as the app holds it at its start
        for (int choice : new int[] {R.string.one_time, R.string.all_time}) {
            // Mode 2 opens the editor as IPA pairing does. Each pass starts from the current code,
            // so the all-time pass starts from ONCE.
            Activity a = open(2, AccessRight.ToAccessData(AccessRight.temp_AccessData));
            pattern(a, choice);
            click(a, R.id.rightMenuBtn);
            // Called with empty DID and FID, the save updates temp_AccessData, as the next check
            // shows.
            AccessRight.SaveAccessRight(result(a), "", "", "", db);
            assertArrayEquals(choice == R.string.one_time ? ONCE : AccessRight.Std_AccessData, AccessRight.temp_AccessData);
            // Reopening the editor from the new code shows the chosen pattern.
            assertEquals(a.getString(choice), text(open(2, AccessRight.ToAccessData(AccessRight.temp_AccessData)), R.id.modes_text));
        }
    }

    /** A repeat is offered only while the period fits it; a longer period drops it; an end before the begin is moved. */
    @Test
    public void repeatsFollowThePeriodLength() {
        Activity a = open(1, AccessRight.ToAccessData(AccessRight.Std_AccessData));
        pattern(a, R.string.by_period);
        // 08:00 on the first day of next month.
        Calendar first = day(0, 8, 0);
        first.add(Calendar.MONTH, 1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        click(a, R.id.begin_header);
        pickDateTime(first);
        click(a, R.id.end_header);
        pickDateTime(plus(first, 2, 12)); // 2.5 days: no daily
        click(a, R.id.repeat_header);
        // A period of 2.5 days leaves out daily; weekly is picked.
        assertEquals("Never|Weekly|Monthly|", pick(R.string.weekly));
        click(a, R.id.end_header);
        pickDateTime(plus(first, 8, 12)); // over a week: weekly is dropped
        // At 8.5 days weekly no longer fits, so the repeat falls back to never.
        assertEquals(a.getString(R.string.never_repeat), text(a, R.id.repeat_text));
        click(a, R.id.repeat_header);
        assertEquals("Never|Monthly|", pick(R.string.never_repeat));
        click(a, R.id.end_header);
        pickDateTime(plus(first, -1, 0)); // before the begin: one minute after it
        assertEquals(ymd(first) + " 08:01", text(a, R.id.end_date_text));
        click(a, R.id.begin_header);
        pickDateTime(plus(first, 3, 0)); // past the end: the end follows a day later
        assertEquals(Dates.toString(plus(first, 4, 0), "yyyy/MM/dd HH:mm"), text(a, R.id.end_date_text));
    }

    /** All day makes a night's period two days long: its daily repeat is dropped. */
    @Test
    public void allDayDropsARepeatThePeriodNoLongerFits() {
        Activity a = open(1, AccessRight.ToAccessData(AccessRight.Std_AccessData));
        pattern(a, R.string.by_period);
        click(a, R.id.begin_header);
        // 20:00 to 07:00 the next morning is 11 hours long, so daily is offered.
        pickDateTime(day(1, 20, 0));
        click(a, R.id.end_header);
        pickDateTime(day(2, 7, 0));
        click(a, R.id.repeat_header);
        pick(R.string.daily);
        // All day stretches the period to two full days, which is longer than daily allows.
        click(a, R.id.all_day_switch_layout);
        assertEquals(a.getString(R.string.never_repeat), text(a, R.id.repeat_text));
    }

    /** An until date left from a repeat does not count once the repeat is set back to never. */
    @Test
    public void untilIsIgnoredForNever() {
        Activity a = open(3, AccessRight.ToAccessData(AccessRight.Std_AccessData));
        pattern(a, R.string.by_period); // today 08:00 ~ 20:00
        click(a, R.id.repeat_header);
        pick(R.string.daily);
        click(a, R.id.until_header);
        // The until date is set while the repeat is daily, and then the repeat goes back to never.
        pickUntil(day(5, 0, 0));
        click(a, R.id.repeat_header);
        pick(R.string.never_repeat);
        click(a, R.id.rightMenuBtn);
        Map<String, Object> got = new AccessDataDecoder().decode(result(a));
        assertEquals(Repeat.NEVER, got.get("REPEAT"));
        assertNull(got.get("UNTIL"));
        // The end stays at 20:00 today.
        assertEquals(day(0, 20, 0).getTimeInMillis(), ((Calendar) got.get("END_DATE_TIME")).getTimeInMillis());
    }

    /** Codes from the lock (PatternNO 0, several weekdays or month days) and the dormant week/month
     *  patterns come back as periods the editor can rebuild, never as BY_WEEK/BY_MONTH. */
    @Test
    public void decoderGivesOnlyPatternsTheEditorRebuilds() {
        // Mon, Wed, Fri from 08:00 for 9 h; days 1 and 15 of the month
        AccessData week = AccessRight.ToAccessData(hex("005400000000" + "01e0021c4e20ffff0000"));
        AccessData month = AccessRight.ToAccessData(hex("000000008002" + "01e0021c4e20ffff0000"));
        assertEquals(Repeat.WEEKLY, new AccessDataDecoder().decode(week).get("REPEAT"));
        assertEquals(Repeat.MONTHLY, new AccessDataDecoder().decode(month).get("REPEAT"));
        // A BY_WEEK map is built directly for the encoder, the way a dormant week pattern would
        // arrive.
        Map<String, Object> byWeek = new HashMap<>();
        byWeek.put("MODE", Mode.BY_WEEK);
        byWeek.put("BEGIN_DATE", day(0, 0, 0));
        byWeek.put("BEGIN_TIME", day(0, 22, 0));
        byWeek.put("END_TIME", day(0, 6, 0));
        byWeek.put("SELECTED_DAYS", new boolean[] {false, false, true, false, true, false, true, false});
        byWeek.put("REPEAT", Repeat.WEEKLY);
        byWeek.put("COUNT", Count.NO_LIMIT);
        AccessData fromWeek = new AccessDataEncoder().encode(byWeek);
        // Each code decodes as BY_DURATION and opens in the editor as by period.
        for (AccessData ad : new AccessData[] {week, month, fromWeek}) {
            assertEquals(Mode.BY_DURATION, new AccessDataDecoder().decode(ad).get("MODE"));
            Activity a = open(1, ad);
            assertEquals(a.getString(R.string.by_period), text(a, R.id.modes_text));
        }
    }

    /** Each kind of schedule survives encoder, SaveAccessRight, the table row, the code and the decoder in several zones. */
    @Test
    public void codeRoundTripKeepsTheScheduleInEachZone() throws Exception {
        SQLiteDatabase db = start();
        // A row for D1/F1 exists before any save, and each save below adds or updates that lock's
        // row.
        API_DBHelper.appendAccessRight("D1", "F1", new byte[] {1}, 0, new byte[0], "1", new byte[0], 0, 0, 0, 0, 0, "", "", "", new byte[0], db, "tbAccessRight");
        new AccessRight(Phone.app());
        for (String id : new String[] {"Asia/Taipei", "Europe/London", "America/New_York"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            // Months are zero-based, so 2 is March. The last case runs from 1 February to 3 April
            // 2030: 28 + 31 + 2 = 61 days.
            Object[][] cases = {
                {at(2030, 2, 29, 22, 0), at(2030, 2, 30, 6, 30), Repeat.NEVER, null, Count.NO_LIMIT},
                {at(2030, 2, 29, 22, 0), at(2030, 2, 30, 6, 30), Repeat.DAILY, at(2030, 5, 15, 9, 0), Count.ONE_TIME},
                {at(2030, 2, 29, 6, 0), at(2030, 2, 31, 20, 0), Repeat.WEEKLY, null, Count.NO_LIMIT},
                {at(2030, 2, 2, 0, 0), at(2030, 2, 5, 0, 0), Repeat.MONTHLY, at(2030, 11, 2, 0, 0), Count.NO_LIMIT},
                {at(2030, 1, 1, 0, 0), at(2030, 3, 3, 0, 0), Repeat.NEVER, null, Count.ONE_TIME}, // 61 days, over a DST change
            };
            for (Object[] c : cases) {
                Map<String, Object> in = new HashMap<>();
                in.put("MODE", Mode.BY_DURATION);
                in.put("BEGIN_DATE_TIME", c[0]);
                in.put("END_DATE_TIME", c[1]);
                in.put("REPEAT", c[2]);
                in.put("UNTIL", c[3]);
                in.put("COUNT", c[4]);
                AccessData ad = new AccessDataEncoder().encode(in);
                // The summary is made from the encoder's data before saving, and is compared below
                // with the summary read from the stored row.
                String summary = new SummaryMaker(Phone.app(), ad).make();
                byte[] code = AccessRight.SaveAccessRight(ad, "D1", "F1", "", db);
                // moveToLast reads the newest row for D1.
                Cursor row = db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=?", new String[] {"D1"});
                row.moveToLast();
                String where = id + " " + c[2] + " " + summary;
                if (id.equals("Asia/Taipei") && c[2] == Repeat.WEEKLY) // the lock counts UTC: Fri 06:00 here is Thu 22:00 UTC
                    assertEquals("03200000000005280e8855f1ffff0000", String_Byte.bytArrayToHex(code));
                // Both the stored row and the byte code must decode back to the input.
                for (AccessData back : new AccessData[] {AccessRight.DB_ToAccessData(row), AccessRight.ToAccessData(code)}) {
                    Map<String, Object> out = new AccessDataDecoder().decode(back);
                    assertEquals(where, in.get("MODE"), out.get("MODE"));
                    assertEquals(where, ((Calendar) c[0]).getTimeInMillis(), ((Calendar) out.get("BEGIN_DATE_TIME")).getTimeInMillis());
                    assertEquals(where, ((Calendar) c[1]).getTimeInMillis(), ((Calendar) out.get("END_DATE_TIME")).getTimeInMillis());
                    assertEquals(where, c[2], out.get("REPEAT"));
                    // The until value is compared by date only, and null must stay null.
                    assertEquals(where, c[3] == null ? null : ymd((Calendar) c[3]), out.get("UNTIL") == null ? null : ymd((Calendar) out.get("UNTIL")));
                    assertEquals(where, c[4], out.get("COUNT"));
                }
                assertEquals(where, summary, AccessRight.AccessRightInfo("D1", "F1", db));
            }
        }
    }

    // ---- the phone's side: opening the editor as its callers do, and tapping its views

    /** Starts the app (its start creates the tables) and opens its database. */
    private static SQLiteDatabase start() {
        Phone.nfc(true);
        // Launching the app creates the tables.
        Phone.launch();
        return db();
    }

    private static SQLiteDatabase db() {
        return API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
    }

    private static Activity open(int mode, AccessData data) {
        // access_mode tells the editor which caller opened it; these tests use 1 to 4.
        Intent i = new Intent(Phone.app(), AccessRightActivity.class).putExtra("access_mode", mode).putExtra("ACCESS_DATA", data);
        return Robolectric.buildActivity(AccessRightActivity.class, i).setup().get();
    }

    /** Taps the client's access right row; the client screen goes to the back while the editor shows. */
    private static Activity edit(ActivityController<EditUserLockInfo> client) {
        client.get().findViewById(R.id.rl_AccessRight).performClick();
        // Pausing and stopping moves the client screen to the back, so that follow finds the
        // editor it started.
        client.pause().stop();
        return Phone.follow(client.get());
    }

    private static AccessData result(Activity a) {
        // The result intent is read only after the editor has finished.
        assertTrue(a.isFinishing());
        return (AccessData) shadowOf(a).getResultIntent().getSerializableExtra("ACCESS_DATA_TOKEN");
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running the main looper lets posted work, such as dialogs, happen before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pattern(Activity a, int textId) {
        click(a, R.id.modes_header);
        pick(textId);
    }

    /** Taps the option row with that text in the option dialog on top; returns all the options offered. */
    private static String pick(int textId) {
        // Assumes the newest dialog is an option dialog.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.options);
        String offered = "", text = Phone.app().getString(textId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            offered += list.getAdapter().getItem(i) + "|";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(text))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }

    private static void pickDateTime(Calendar c) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) d.findViewById(R.id.time_picker)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) d.findViewById(R.id.time_picker)).setMinute(c.get(Calendar.MINUTE));
        // Confirms only after the date, hour and minute are all set.
        d.findViewById(R.id.confirm).performClick();
    }

    private static void pickUntil(Calendar c) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Opening the until section brings up its date picker.
        d.findViewById(R.id.until_date_title_section).performClick();
        ((DatePicker) d.findViewById(R.id.until_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.confirm).performClick();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Today plus days, at h:m (local). */
    private static Calendar day(int days, int h, int m) {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, days);
        // Rebuilding from the date fields sets seconds and millis to zero, so millis comparisons
        // with decoded times are exact.
        return at(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), h, m);
    }

    private static Calendar at(int y, int mo, int d, int h, int m) {
        // The month is zero-based, as GregorianCalendar expects.
        return new GregorianCalendar(y, mo, d, h, m);
    }

    private static Calendar plus(Calendar c, int days, int hours) {
        // Clones so that the caller's calendar is left unchanged.
        Calendar p = (Calendar) c.clone();
        p.add(Calendar.DATE, days);
        p.add(Calendar.HOUR_OF_DAY, hours);
        return p;
    }

    private static String ymd(Calendar c) {
        return Dates.toString(c, "yyyy/MM/dd");
    }

    private static byte[] hex(String s) {
        return String_Byte.HextoByteArray(s);
    }
}
