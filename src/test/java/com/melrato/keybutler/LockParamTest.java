/*
 * Opens one lock's parameters page through home, the lock list and the lock detail screen, and
 * toggles events, several parameter rows and notices. It checks what was written to tbClientList,
 * tbModalParam and tbDeviceList. Navigating back then shows the unsynced badge on the detail
 * screen and the mute mark in the lock list. The row helper idles the main looper and finds a
 * parameter's button by its visible title.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralroRio.nfc.AppStartTest;

/** Job: a lock's parameters, saved on the phone for the next tap on the lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LockParamTest {
    @Test
    public void togglesParametersAndEventsAndKeepsThemForTheNextTap() {
        AppStartTest.firstStartAs("Alice");
        byte[] front = Seed.did(0x0200, 1);
        Seed.adminLock("Front", front, Seed.MIME, System.currentTimeMillis());
        Seed.client(front, 1, "Bob", "M", "");
        // Two clients of types M and C, so the disabled events can be checked on more than one
        // client row.
        Seed.client(front, 2, "Carol", "C", "");

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Front");
        Activity lock = Phone.follow(list);
        Phone.click(lock, "Lock parameters");
        Activity params = Phone.follow(lock);

        Phone.click(params, "Disable events");
        Phone.click(params, "Yes");
        // The query skips client rows whose SN_Str is '00', and each remaining client has both
        // SetEvent and NotifyFlag at 0, so the result is "00|00".
        assertEquals("00|00", Seed.value("select group_concat(SetEvent || NotifyFlag, '|') from tbClientList where DID_Str=? and SN_Str<>'00'", front));

        row(params, "Mute").performClick();
        row(params, "Do not disturb").performClick(); // do not disturb and the next row exclude each other
        assertFalse(row(params, "Double authentication").isEnabled());
        row(params, "Do not disturb").performClick();
        assertTrue(row(params, "Double authentication").isEnabled());
        Phone.click(params, "Notify me of new clients");
        ((View) params.findViewById(R.id.cbImg_main).getParent()).performClick(); // events of this lock off
        // Saving writes the toggles to the database at once; they are not sent to the lock here.
        params.findViewById(R.id.rightMenuBtn).performClick();
        // Rows are read as id:value:sync for ids 00, 02 and 04. The first two read sync 1 and the
        // third reads 0.
        assertEquals("00:01:1|02:00:1|04:00:0", Seed.value("select group_concat(ParamID_Str || ':' || Value_Str || ':' || ParamSync, '|')"
                + " from tbModalParam where DID_Str=? and ParamID_Str in ('00','02','04')", front));
        // Both lock-level flags read 0 once the lock's events and the new-client notice are turned
        // off.
        assertEquals("0|0", Seed.value("select SetEvent || '|' || NewClientEvent from tbDeviceList where DID_Str=?", front));

        params = Phone.back(); // the page rebuilt itself after saving
        params.onBackPressed();
        lock = Phone.back();
        // The detail screen now puts an S badge on its parameters entry.
        Seed.shows(lock, "Lock parameters\nBadgeView: S\n");
        lock.onBackPressed();
        list = Phone.back();
        assertTrue(Seed.row(list, "Front").contains("|img_mute|"));
    }

    /** The tap target of the parameter row titled title, as the screen shows it now. */
    private static View row(Activity params, String title) {
        // Idles first so the list has bound its rows. Only the children laid out now are searched,
        // and a missing title throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = params.findViewById(R.id.Param_dataList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_ParamTitle)).getText()))
                return rows.getChildAt(i).findViewById(R.id.mainButton);
        throw new IllegalStateException("no parameter " + title);
    }
}
