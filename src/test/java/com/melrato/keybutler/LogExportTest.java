/*
 * Seeds a lock paired at a fixed time with two appended log rows, opens its logs from home and
 * presses share. It checks the chooser and send intents, the CSV file they attach and that file's
 * lines. It then runs the app's services and advances the main looper past one minute, and waits
 * for the lock's Otp2 to read "0" before reading the per-lock text file. Both files must hold the
 * pairing row and the two events, oldest first.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.melrato.keybutler.host.Phone;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import nfc.api.API_DBHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** Job: export logs, the share button's CSV for e-mail and the background per-lock text file. */
@RunWith(RobolectricTestRunner.class)
public class LogExportTest {

    /**
     * Reads the Otp2 column of the lock whose DID_Str matches. The test waits on it reading "0"
     * before it reads the text file.
     */
    private static String otp2(String did) {
        return Seed.value("SELECT Otp2 FROM tbDeviceList WHERE DID_Str=?", did);
    }

    @Test
    public void shareButtonMailsTheCsvAndTheServiceWritesTheTextFile() throws Exception {
        AppStartTest.firstStartAs("Dora");
        // Parsing a fixed time with MyApp.mSDF lets the file lines be compared as literal strings.
        long t0 = MyApp.mSDF.parse("2024-03-01 10:00:00").getTime();
        byte[] did = Seed.did(0x0400, 1);
        String didStr = Seed.adminLock("Front Door", did, Seed.MIME, t0);
        SQLiteDatabase db = Seed.db();
        // Events 12 and 1, one and two minutes after pairing, show as "New key added" and
        // "Unlocked" with the nickname in the last column.
        API_DBHelper.appendLog(t0 + 60000, "Bob", 12, did, "", 1, "Bobby", "", "0", db, "tbLog");
        API_DBHelper.appendLog(t0 + 120000, "Bob", 1, did, "", 2, "Bobby", "", "0", db, "tbLog");

        Activity home = Phone.launch();
        Phone.click(home, "Logs");
        Activity list = Phone.follow(home);
        Phone.click(list, "Front Door");
        Activity logs = Phone.follow(list);
        logs.findViewById(R.id.rightMenuBtn).performClick();
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Front Door" + logs.getString(R.string.Email_Subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attached file's path comes from the EXTRA_STREAM uri. Its name is the lock name
        // without its space, so "Front Door" gives FrontDoor.csv.
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "KeyButler/Logs/FrontDoor.csv").getCanonicalPath(),
                csv.getCanonicalPath());
        // The CSV starts with an empty line, then the pairing row shown as "Lock event 0", then
        // the two events.
        assertEquals(Arrays.asList("", "2024-03-01 10:00:00,Dora,Lock event 0,", "2024-03-01 10:01:00,Bob,New key added,Bobby",
                "2024-03-01 10:02:00,Bob,Unlocked,Bobby"), Files.readAllLines(csv.toPath()));

        // the background export, a minute after the app started its service
        Phone.runServices();
        // 61 seconds of looper time passes the one-minute delay before the background export.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Phone.until(() -> otp2(didStr).equals("0"));
        // The text file is named after the lock without its space and the pairing time with
        // underscores, and unlike the CSV it has no empty first line.
        File txt = new File(Environment.getExternalStorageDirectory(), "KeyButler/Logs/FrontDoor_2024-03-01_10_00_00.txt");
        assertEquals(Arrays.asList("2024-03-01 10:00:00,Dora,Lock event 0,", "2024-03-01 10:01:00,Bob,New key added,Bobby",
                "2024-03-01 10:02:00,Bob,Unlocked,Bobby"), Files.readAllLines(txt.toPath()));
    }
}
