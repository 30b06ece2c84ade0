/*
 * Seeds one lock and its client with log rows that have a gap in their numbers and one
 * out-of-order time, then opens the lock's log list from home. The rows helper flattens the
 * adapter's LogData items, including day headers and gap rows, into time|user|event strings. The
 * test checks the newest-first order, switches to oldest-first, and then adds 200 older rows by
 * the owner. It then opens the same lock's logs from the client's own page, scrolls to the end and
 * checks that only that client's rows are shown.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.melrato.keybutler.host.Phone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** Job: view logs, home → Logs → lock → LogList, and a client's logs from the user's lock page. */
@RunWith(RobolectricTestRunner.class)
public class LogViewTest {

    /**
     * Day-header and gap rows are adapter items too, so they appear in the list with separator or
     * placeholder text.
     */
    private static List<String> rows(Activity logs) {
        ListAdapter a = ((ListView) logs.findViewById(R.id.dataList)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            LogList.LogData d = (LogList.LogData) a.getItem(i);
            out.add(d.logTime + "|" + d.logUserName.trim() + "|" + d.logEvent);
        }
        return out;
    }

    @Test
    public void logsNewestFirstWithDaysGapsAndOutOfOrderTimes() throws Exception {
        AppStartTest.firstStartAs("Dora");
        long t0 = MyApp.mSDF.parse("2024-03-01 10:00:00").getTime(), hour = 3600000L;
        byte[] did = Seed.did(0x0400, 1);
        Seed.adminLock("Front", did, Seed.MIME, t0);
        // The returned id is used as the FID of this client's log rows, so those rows are tied to
        // this client.
        String bob = Seed.client(did, 1, "Bob", "M", "");
        SQLiteDatabase db = Seed.db();
        // as lock syncs append them: the lock's log numbers 3 and 4 never reached the phone,
        // number 6 carries an earlier time than number 5
        API_DBHelper.appendLog(t0 + hour, "Bob", 1, did, bob, 1, "", "", "0", db, "tbLog");
        API_DBHelper.appendLog(t0 + 2 * hour, "Dora", 9, did, GlobalVar.FID_Get_Str, 2, "", "", "0", db, "tbLog");
        API_DBHelper.appendLog(t0 + 23 * hour, "Bob", 12, did, bob, 5, "", "", "0", db, "tbLog");
        API_DBHelper.appendLog(t0 + 23 * hour - 60000, "Bob", 1, did, bob, 6, "", "", "0", db, "tbLog");

        Activity home = Phone.launch();
        Phone.click(home, "Logs");
        Activity list = Phone.follow(home);
        Phone.click(list, "Front");
        Activity logs = Phone.follow(list);
        assertTrue(logs instanceof LogList);
        String sep = "===============";
        // 23 hours after the morning pairing falls on the next day, so that day's header comes
        // first. Number 6 is timed a minute before number 5 and is listed first. The *** marks
        // number 5, whose time is out of order next to its neighbour. The missing numbers 3 and 4
        // become one "Logs not received" row.
        assertEquals(Arrays.asList("2024-03-02|" + sep + "|" + sep, "08:59:00|Bob|Unlocked", "09:00:00***|Bob|New key added",
                "2024-03-02|" + sep + "|" + sep, "2024-03-01|" + sep + "|" + sep, "...|Logs not received|...",
                "12:00:00|Dora|Unlocked", "11:00:00|Bob|Unlocked", "10:00:00|Dora|Lock event 0"), rows(logs).subList(0, 9));

        // Clicking the Time header reverses the order, and then the *** moves to number 6, which
        // is now last.
        Phone.click(logs, "Time");   // oldest first
        List<String> asc = rows(logs);
        assertEquals("08:59:00***|Bob|Unlocked", asc.get(asc.size() - 1));

        // Bob's logs only, from his page of this lock, also when the lock has more than a page of logs
        for (int i = 0; i < 200; i++)
            API_DBHelper.appendLog(t0 - (i + 1) * 60000, "Dora", 1, did, GlobalVar.FID_Get_Str, 7 + i, "", "", "0", Seed.db(), "tbLog");
        logs.onBackPressed();
        list.onBackPressed();
        home = Phone.back();
        Phone.click(home, "Users");
        Activity users = Phone.follow(home);
        Phone.click(users, "Bob");
        Activity bobsLocks = Phone.follow(users);
        Phone.click(bobsLocks, "Front");
        Activity bobOnFront = Phone.follow(bobsLocks);
        Phone.click(bobOnFront, "View logs");
        Activity bobsLogs = Phone.follow(bobOnFront);
        ListPagingTest.scrollDown(bobsLogs);   // to the end of his logs
        List<String> his = rows(bobsLogs);
        // After scrolling through every page, the view has four rows for the client and none for
        // the owner.
        assertEquals(4, his.stream().filter(r -> r.contains("|Bob|")).count());
        assertTrue(his.stream().noneMatch(r -> r.contains("|Dora|")));
    }
}
