/*
 * Checks that the home screen follows the data. Before any lock, every lock tile and the event
 * tile are not clickable, the menu opens Setting and adding a lock opens ALDeviceSetup. After a
 * simulated lock is paired and a client row and a firmware event are seeded, the lock tiles become
 * clickable and both badges and the first-run warning appear.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import java.time.Duration;
import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** The home screen: tiles and badges from the data, the first-run warning, its controls. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * These tiles need at least one lock; RL_Event is checked separately because it stays
     * disabled.
     */
    private static final int[] LOCK_TILES = {R.id.RL_IPA, R.id.RL_P2P, R.id.RL_edit_user, R.id.RL_edit_lock, R.id.RL_OTA, R.id.RL_logs};

    /**
     * Builds one row from alternating column and value arguments, storing every value as text; an
     * odd number of arguments throws on pairs[i + 1].
     */
    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, row);
    }

    @Test
    public void homeScreenFollowsTheDataAndOpensItsScreens() {
        Activity home = AppStartTest.firstStartAs("Carol");
        assertTrue(home instanceof MainActivity);
        for (int id : LOCK_TILES)
            assertFalse(home.findViewById(id).isClickable());
        assertFalse(home.findViewById(R.id.RL_Event).isClickable());

        home.findViewById(R.id.rightMenuBtn).performClick();
        assertEquals(Setting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((MainActivity) home).onAddLock(null);
        Activity add = Phone.follow(home);
        assertTrue(add instanceof ALDeviceSetup);

        // a lock with pool and OTA capability that keeps another admin's phone is paired again:
        // the phone is inherited; a second client with an unread mark, two firmware events
        SimLock lock = new SimLock("12345678");
        lock.enrol("Ann");
        lock.enrol("Ben");
        lock.pairingMode = true;
        ((EditText) add.findViewById(R.id.al_din)).setText(lock.din);
        ((EditText) add.findViewById(R.id.al_lock_name)).setText("Front");
        // The tap pairs the lock using the DIN and name typed into the setup screen.
        lock.tap();
        SQLiteDatabase db = API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
        // The extra client row with Unread '1' is the data behind the badge of 1.
        insert(db, "tbClientList", "DID_Str", String_Byte.bytArrayToHex(lock.did), "SN_Str", "01", "Unread", "1");
        // Qty 2 is the data behind the badge of 2.
        insert(db, "tbFW_Event", "Qty", 2);

        Activity list = Phone.back();   // the lock list that the pairing opened
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // the first-run warnings wait 10 s after a pairing
        list.onBackPressed();
        home = Phone.back();
        for (int id : LOCK_TILES)
            assertTrue(home.findViewById(id).isClickable());
        assertFalse("no event yet", home.findViewById(R.id.RL_Event).isClickable());
        // The screen text is matched by substrings such as "BadgeView: 2\n".
        String screen = Phone.screen(home);
        assertTrue(screen, screen.contains("BadgeView: 2\n"));
        assertTrue(screen, screen.contains("BadgeView: 1\n"));
        // first run, not registered, a lock with an inheriting phone: the warning shows
        assertTrue(screen, screen.contains(home.getString(R.string.UI_InhiretPhoneNotRegister)));
    }
}
