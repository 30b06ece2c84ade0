/*
 * Opens a lock that another phone shared and checks that its screen shows the admin, the pairing
 * time and the access text. It then saves a nickname and looks for it in the lock list.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** Job: a lock another phone shared: its admin, pairing time, access, and a nickname. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GuestLockTest {
    @Test
    public void showsTheSharedLockAndRenamesItsNickname() {
        AppStartTest.firstStartAs("Alice");
        byte[] office = Seed.did(0x0400, 2);
        Seed.guestLock("Office", "Dave", office, 3);
        // The expected pairing time is the stored JoinTime, formatted with MyApp.mSDF like the
        // screen.
        String paired = MyApp.mSDF.format(Long.parseLong(Seed.value("select JoinTime from tbClientList where DID_Str=?", office)));

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Office");
        Activity guest = Phone.follow(list);
        Seed.shows(guest, "Admin\nMyTextView: Dave\n", paired + "\n", "Access right\nMyTextView: Any time, every day\n");

        ((EditText) guest.findViewById(R.id.edt_LockNM)).setText("Work");
        guest.findViewById(R.id.rightMenuBtn).performClick();
        // Saving stores the nickname in Lock_NickNM and its lowercase form in Lock_TwoNM.
        assertEquals("Work|work", Seed.value("select Lock_NickNM || '|' || Lock_TwoNM from tbDeviceList where DID_Str=?", office));
        guest.onBackPressed();
        // The list is read again after going back and must show the nickname under Guest.
        list = Phone.back();
        Seed.shows(list, "Guest\n", "Work\n");
    }
}
