/*
 * Seeds two locks paired a day ago and sets every existing row in their log tables to event 129.
 * One lock then gets fourteen unlock rows numbered 9990 to 10003, each timed at its number in
 * seconds after pairing. The test runs the services, moves the looper past one minute and waits
 * until that lock's Otp2 reads "0". It then reads the files back. The first file holds the dots
 * line and numbers 9990 to 10000, which is 12 lines. The "(1)" file holds the dots line and
 * numbers 10001 to 10003, which is 4 lines.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import com.melrato.keybutler.host.Phone;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/**
 * The background export's text files (Log_Service): one file per lock named after the lock and its
 * pairing time, 10000 log numbers per file ("(n)" from the second on, a "........." line on top of
 * a continuation), the previous file rewritten when the table starts just below a boundary; a lock
 * that logged only reboots does not stop the export of the others.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTextExportRulesTest {

    private static String otp2(String did) {
        return Seed.value("SELECT Otp2 FROM tbDeviceList WHERE DID_Str=?", did);
    }

    /**
     * Reads every line of the named file under KeyButler/Logs on external storage.
     */
    private static List<String> lines(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "KeyButler/Logs/" + name);
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void textFilesSplitAtTenThousandAndSkipNothing() throws Exception {
        AppStartTest.firstStartAs("Dora");
        long paired = System.currentTimeMillis() - 86400000L;
        // The pairing time in the form used in file names, with spaces and colons as underscores.
        String join = MyApp.mSDF.format(new Date(paired)).replace(" ", "_").replace(":", "_");
        SQLiteDatabase db = Seed.db();
        // paired right after new batteries: its only log is the reboot (129)
        String gate = Seed.adminLock("Gate", Seed.did(0x0400, 1), Seed.MIME, paired);
        byte[] back = Seed.did(0x0400, 2);
        String backStr = Seed.adminLock("Back Door", back, Seed.MIME, paired);
        db.execSQL("UPDATE tbLog_" + gate + " SET Event=129");
        // The other lock's pairing row also becomes a reboot, so its files hold only the appended
        // unlocks.
        db.execSQL("UPDATE tbLog_" + backStr + " SET Event=129");
        for (int sn = 9990; sn <= 10003; sn++)   // as a lock sync appends them
            API_DBHelper.appendLog(paired + sn * 1000L, "Dora", 1, back, GlobalVar.FID_Get_Str, sn, "", "", "0", db, "tbLog");

        Phone.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Phone.until(() -> otp2(backStr).equals("0"));

        // The lock with only a reboot row is also reset to "0" and gets a one-line file, so the
        // export went past it.
        assertEquals("0", otp2(gate));
        assertEquals(1, lines("Gate_" + join + ".txt").size());
        List<String> next = lines("BackDoor_" + join + "(1).txt");
        assertEquals(Arrays.asList(".........", MyApp.mSDF.format(new Date(paired + 10001000L)) + ",Dora,Unlocked,"),
                next.subList(0, 2));
        assertEquals(4, next.size());
        List<String> first = lines("BackDoor_" + join + ".txt");
        assertEquals(".........", first.get(0));
        assertEquals(MyApp.mSDF.format(new Date(paired + 9990000L)) + ",Dora,Unlocked,", first.get(1));
        assertEquals(12, first.size());
    }
}
