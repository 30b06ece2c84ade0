package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.melrato.keybutler.host.Phone;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** The home screen: tiles and badges from the data, the first-run warning, its controls. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static final String DID = "04000000000000000000000000000001";
    private static final int[] LOCK_TILES = {R.id.RL_IPA, R.id.RL_P2P, R.id.RL_edit_user, R.id.RL_edit_lock, R.id.RL_OTA, R.id.RL_logs};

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
        assertEquals(ALDeviceSetup.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // an admin lock with pool and OTA capability and an inheriting phone, a second client
        // with an unread mark, two firmware events
        SQLiteDatabase db = API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
        insert(db, "tbDeviceList", "DID_Str", DID, "SN_Str", "00", "HideLock", "1", "Mimetype", "melrato/odin/000/05/05/03", "PhoneClient", "1");
        insert(db, "tbClientList", "DID_Str", DID, "SN_Str", "00", "Unread", "0");
        insert(db, "tbClientList", "DID_Str", DID, "SN_Str", "01", "Unread", "1");
        insert(db, "tbFW_Event", "Qty", 2);
        GlobalVar.first_run = true;

        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : LOCK_TILES)
            assertTrue(home.findViewById(id).isClickable());
        assertFalse("no event yet", home.findViewById(R.id.RL_Event).isClickable());
        String screen = Phone.screen(home);
        assertTrue(screen, screen.contains("BadgeView: 2\n"));
        assertTrue(screen, screen.contains("BadgeView: 1\n"));
        // first run, not registered, a lock with an inheriting phone: the warning shows
        assertTrue(screen, screen.contains(home.getString(R.string.UI_InhiretPhoneNotRegister)));
    }
}
