/*
 * Drives an admin lock's client screen through the UI. The test seeds an OTA lock with two clients
 * and opens Carol from the lock list. It then edits her nickname and notification flag and checks
 * the saved row, the access-editor Intent and the log list it opens. Stored state is read with
 * Seed.value queries keyed by her FID string.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** Job: one client on one lock: nickname, event notification, access right, the client's logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ClientOnLockTest {
    @Test
    public void editsTheClientAndOpensItsAccessRightAndLogs() {
        // Each Activity comes from Phone.follow after a click, so the steps must run in this
        // order.
        AppStartTest.firstStartAs("Alice");
        byte[] front = Seed.did(0x0400, 1);
        Seed.adminLock("Front", front, Seed.MIME_OTA, System.currentTimeMillis());
        // Seed.client returns the FID string that the queries below use for Carol.
        String carol = Seed.client(front, 2, "Carol", "O", "carol@mail.example");
        Seed.client(front, 1, "Bob", "M", "");

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Front");
        Activity lock = Phone.follow(list);
        Phone.click(lock, "Carol");
        Activity client = Phone.follow(lock);
        Seed.shows(client, "TextView: Carol\n", "Online key\n", "Event notification\n");

        ((EditText) client.findViewById(R.id.nickName)).setText("Cara");
        Phone.click(client, "Event notification");
        client.findViewById(R.id.rightMenuBtn).performClick();
        // After the toggle and the save, the row holds the nickname Cara with SetEvent and
        // NotifyFlag both 0.
        assertEquals("Cara|0|0", Seed.value("select NickNM || '|' || SetEvent || '|' || NotifyFlag from tbClientList where FID_Str=?", carol));

        // first use: the client has no access row yet
        Phone.click(client, "Access right");
        // The access editor is only checked as a started Intent; it is not launched.
        Intent editor = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(AccessRightActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("access_mode", 0));
        // Opening the editor creates exactly one access row for Carol on this lock.
        assertEquals("1", Seed.value("select count(*) from tbAccessRight where DID_Str=? and FID_Str=?", front, carol));

        Phone.click(client, "View logs");
        Activity logs = Phone.follow(client);
        assertTrue(logs instanceof LogList);
        assertEquals(carol, logs.getIntent().getStringExtra("FID_Str"));
    }
}
