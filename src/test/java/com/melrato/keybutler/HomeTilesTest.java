/*
 * Checks when the home screen's lock tile and user tile become clickable as locks and clients are
 * added and then hidden, and what headings the lock list shows. Each step changes the database,
 * through Seed or a direct update of tbDeviceList, and then launches home again with Phone.launch,
 * so the tiles are worked out afresh from the stored rows. The tiles helper folds both clickable
 * states into one string, so each state needs only one assertion.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ContentValues;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** When home's lock and user tiles open their lists, and what the lock list shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeTilesTest {
    @Test
    public void tilesFollowTheVisibleLocksAndTheirClients() {
        Activity home = AppStartTest.firstStartAs("Alice");
        // A fresh start has no locks at all, so neither tile opens a list.
        assertEquals("locks off, users off", tiles(home));

        Seed.guestLock("Office", "Dave", Seed.did(0x0400, 2), 3);
        home = Phone.launch();
        assertEquals("locks on, users off", tiles(home));
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Seed.shows(list, "Guest\n", "Office\n");
        assertFalse(Phone.screen(list).contains("Admin"));

        byte[] front = Seed.did(0x0200, 1);
        Seed.adminLock("Front", front, Seed.MIME, System.currentTimeMillis());
        assertEquals("locks on, users off", tiles(Phone.launch())); // the owner alone is no user to edit
        Seed.client(front, 1, "Bob", "M", "");
        assertEquals("locks on, users on", tiles(Phone.launch()));

        ContentValues hidden = new ContentValues();
        // Writing "0" to HideLock hides a lock. Hiding the only lock that has a client turns the
        // users tile off, while the guest lock still keeps the locks tile on.
        hidden.put("HideLock", "0");
        Seed.db().update("tbDeviceList", hidden, "DeviceNM='Front'", null);
        assertEquals("locks on, users off", tiles(Phone.launch()));
        Seed.db().update("tbDeviceList", hidden, "DeviceNM='Office'", null);
        home = Phone.launch();
        assertEquals("locks off, users off", tiles(home));
        // With every lock hidden, the logs tile is not clickable either.
        assertFalse(home.findViewById(R.id.RL_logs).isClickable());
    }

    /**
     * Returns "locks on|off, users on|off" from the clickable flags of the two tile views, for
     * example "locks on, users off".
     */
    private static String tiles(Activity home) {
        return "locks " + (home.findViewById(R.id.RL_edit_lock).isClickable() ? "on" : "off")
                + ", users " + (home.findViewById(R.id.RL_edit_user).isClickable() ? "on" : "off");
    }
}
