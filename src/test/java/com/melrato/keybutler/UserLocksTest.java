/*
 * Seeds Alice as admin of Front and Back, Bob as a client of both under one FID, and Carol on
 * Front, then walks from home to the user list to Bob. Renaming Bob to a name already used on a
 * lock he shares shows a warning. A new name is written to every client row and log line with
 * Bob's FID. Selecting Front and confirming marks Bob's Front row for deletion and Front for a
 * delete sync, and leaves Back alone.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import ralroRio.nfc.AppStartTest;

/** Job: the user list, one user's locks: rename the user everywhere, remove the user from a lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UserLocksTest {
    @Test
    public void renamesAUserEverywhereAndRemovesTheUserFromASelectedLock() {
        AppStartTest.firstStartAs("Alice");
        byte[] front = Seed.did(0x0400, 1);
        String frontId = Seed.adminLock("Front", front, Seed.MIME, System.currentTimeMillis());
        Seed.adminLock("Back", Seed.did(0x0400, 2), Seed.MIME, System.currentTimeMillis());
        // One FID on both locks makes Bob a single user across Front and Back.
        byte[] bob = Seed.fid();
        String bobId = Seed.client(front, 1, "Bob", "M", "", bob);
        Seed.client(Seed.did(0x0400, 2), 1, "Bob", "M", "", bob);
        // Carol is on Front only, so her name collides with Bob's row there.
        Seed.client(front, 2, "Carol", "C", "");

        Activity home = Phone.launch();
        Phone.click(home, "Users");
        Activity users = Phone.follow(home);
        Seed.shows(users, "User list\n", "Bob\n");
        Phone.click(users, "Bob");
        Activity user = Phone.follow(users);
        Seed.shows(user, "MyTextView: Bob\n", "Front\n", "Back\n");

        ((EditText) user.findViewById(R.id.nickName)).setText("Carol"); // another user's name on Front
        user.findViewById(R.id.rightMenuBtn).performClick();
        Seed.shows(user, "== dialog\nTextView: Duplicate name");
        // Cancelling the warning dismisses it before the retry.
        ShadowDialog.getLatestDialog().cancel();
        ((EditText) user.findViewById(R.id.nickName)).setText("Bobby");
        user.findViewById(R.id.rightMenuBtn).performClick();
        // Both of Bob's client rows, Front and Back, take the new name.
        assertEquals("Bobby|Bobby", Seed.value("select group_concat(NickNM, '|') from tbClientList where FID_Str=?", bobId));
        // The log line that Seed.client wrote on Front is renamed as well.
        assertEquals("Bobby", Seed.value("select UserNM from tbLog_" + frontId + " where FID_Str=?", bobId));
        assertFalse(Phone.screen(user), Phone.screen(user).contains("== dialog")); // a new name: no warning

        // The long click starts selection; the click then selects Front.
        Phone.longClick(user, "Front");
        Phone.click(user, "Front");
        user.findViewById(R.id.rightMenuBtn).performClick();
        // Front's row was inserted first, so "1|0" reads as Front marked and Back not.
        assertEquals("1|0", Seed.value("select group_concat(DeleteCheck, '|') from tbClientList where FID_Str=?", bobId));
        assertEquals("1|0", Seed.value("select group_concat(NeedDel_Sync, '|') from tbDeviceList")); // Front, not Back
        Phone.click(user, "Close");
        user.onBackPressed();
        // Back on the user list, the new name shows.
        users = Phone.back();
        Seed.shows(users, "Bobby\n");
    }
}
