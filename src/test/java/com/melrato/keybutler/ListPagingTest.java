/*
 * Seeds one row more than a page holds in each list: 51 locks, 201 users of one lock, and 201
 * known clients of an online key. The test waits until each adapter reaches its full count, which
 * is the seeded rows plus one extra row. It then scrolls to the end with scrollDown and checks the
 * marks on the last row, which only the later load supplies. scrollDown is package-visible because
 * LogViewTest reuses it.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListView;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.storage.Infos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** The lists load their first page at once and the rest after: rows past the first page keep their own marks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListPagingTest {
    @Test
    public void rowsPastTheFirstPageShowTheirOwnMarks() {
        AppStartTest.firstStartAs("Alice");
        // The loop runs for i from 0 to 50, giving 51 locks, so Lock50 lands past the first page.
        // Only Lock50 gets parameter 0 set to 1, so its mark must differ from Lock00's.
        for (int i = 0; i <= 50; i++) { // 50 locks a page
            byte[] did = Seed.did(0x0200, i);
            Seed.adminLock(String.format("Lock%02d", i), did, Seed.MIME, System.currentTimeMillis());
            Seed.param(did, 0, i == 50 ? 1 : 0, "");
        }
        byte[] first = Seed.did(0x0200, 0);
        // 201 users on the first lock: User000 to User200, with User200 being the one past a page
        // of 200.
        for (int i = 0; i <= 200; i++) // 200 users a page
            Seed.client(first, i + 1, String.format("User%03d", i), "M", "");
        ContentValues deleted = new ContentValues();
        deleted.put("DeleteCheck", "1");
        // Setting DeleteCheck to 1 on the row past the page checks that the later load keeps that
        // row's own deletion icon.
        Seed.db().update("tbClientList", deleted, "UserName='User200'", null);

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity locks = Phone.follow(home);
        // 52 means 51 locks plus one extra row; the wait covers the later page arriving after the
        // first.
        Phone.until(() -> ((ListView) locks.findViewById(R.id.dataList)).getAdapter().getCount() == 1 + 51);
        assertTrue(Seed.row(locks, "Lock00").contains("|img_mute_not|"));
        scrollDown(locks);
        assertTrue(Seed.row(locks, "Lock50").contains("|img_mute|"));
        locks.onBackPressed();
        // Phone.back returns the home screen again, so the users tile is clicked on the live
        // activity.
        home = Phone.back();

        Phone.click(home, "Users");
        Activity users = Phone.follow(home);
        Phone.until(() -> ((ListView) users.findViewById(R.id.dataList)).getAdapter().getCount() == 1 + 201);
        assertTrue(Seed.row(users, "User000"), Seed.row(users, "User000").contains("|icon_phone|"));
        scrollDown(users);
        assertTrue(Seed.row(users, "User200"), Seed.row(users, "User200").contains("|icon_phone_20|")); // marked for deletion

        // the known clients of an online key: the second page adds only the rest
        Infos.singleton(Phone.app()).setRegistered();
        byte[] online = Seed.did(0x0400, 1);
        Seed.adminLock("Online", online, Seed.MIME_OTA, System.currentTimeMillis());
        Seed.claim(online);
        for (int i = 0; i <= 200; i++)
            Seed.client(online, i + 1, String.format("Client%03d", i), "O", "c" + i + "@mail.example");
        // Leaves the app and launches it again, so home is rebuilt after the online lock and its
        // clients were seeded.
        Phone.leave();
        home = Phone.launch();
        Phone.click(home, "Online key");
        Activity choose = Phone.follow(home);
        Phone.click(choose, "Choose a known client");
        Activity known = Phone.follow(choose);
        Phone.until(() -> ((ListView) known.findViewById(R.id.dataList)).getAdapter().getCount() == 1 + 201);
        // After the count first reaches 202, the test waits another second and checks again. A
        // later page that added rows a second time would push the count past 202.
        Phone.settle(1000);
        assertEquals(1 + 201, ((ListView) known.findViewById(R.id.dataList)).getAdapter().getCount());
    }

    /** Scrolls the list to its end, as a finger dragging it up would. */
    static void scrollDown(Activity screen) {
        // Scrolls 400 pixels at a time and idles the main looper after each step, so the adapter
        // can load its next page and lay out new rows. The loop stops once canScrollList(1)
        // reports that the list cannot move further down.
        ListView list = screen.findViewById(R.id.dataList);
        while (list.canScrollList(1)) {
            list.scrollListBy(400);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
