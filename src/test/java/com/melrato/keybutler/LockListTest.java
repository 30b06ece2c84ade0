/*
 * Opens the lock list from home with an admin lock and a guest lock seeded, and checks the
 * headings, the order and the full set of marks on the admin row. It then hides that lock with a
 * long press and a confirmation, and checks both the rebuilt list and the HideLock column.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** Job: the lock list from home's lock tile; a long press hides a lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LockListTest {
    @Test
    public void listsAdminAndGuestLocksWithTheirMarksAndHidesOneOnLongPress() {
        AppStartTest.firstStartAs("Alice");
        byte[] front = Seed.did(0x0200, 1);
        // A last activity three days before now shows as "3 days ago" in the row.
        Seed.adminLock("Front", front, Seed.MIME_OTA, System.currentTimeMillis() - 3L * 86400000);
        Seed.claim(front);
        Seed.client(front, 1, "Bob", "M", "");
        Seed.param(front, 0, 1, "1"); // muted, not yet sent to the lock
        Seed.guestLock("Office", "Dave", Seed.did(0x0400, 2), 3);

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        // The test waits for the guest lock, which is listed last, so the whole list is on screen
        // before it is read.
        Phone.until(() -> Phone.screen(list).contains("Office"));
        String screen = Phone.screen(list);
        // (?s) lets .* run across lines, so the pattern fixes the order: the Admin heading, Front,
        // the Guest heading, then Office at the very end.
        assertTrue(screen, screen.matches("(?s).*Admin\n.*Front\n.*Guest\n.*Office\n"));
        // model, last activity, mute, claimed online lock, battery unknown, unread and unsynced marks
        assertEquals("|icon_admin_lock_0200||3 days ago||img_mute||icon_ota_claim||battery_q||R||S||enter_btn||Front|",
                Seed.row(list, "Front"));

        Phone.longClick(list, "Front");
        Phone.click(list, "Yes");
        // Confirming the hide rebuilds the list, so Phone.back fetches the new activity instead of
        // reusing the old one.
        Activity rebuilt = Phone.back();
        Phone.until(() -> Phone.screen(rebuilt).contains("Office"));
        assertFalse(Phone.screen(rebuilt).contains("Front"));
        // A hidden lock keeps its row, with HideLock set to "0".
        assertEquals("0", Seed.value("select HideLock from tbDeviceList where DID_Str=?", front));
    }
}
