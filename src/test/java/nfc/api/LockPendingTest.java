/*
 * Pairs a lock, enrols a second phone at it, and follows three admin taps through the app's
 * pending-work flags. The first tap brings the lock's clients, spare TIDs and firmware version
 * into the app. A rename and two switched parameters then wait as sync flags until the second tap
 * carries them. Deleting the client in the app waits the same way until the third tap removes it
 * at the lock, and each step checks both the simulated lock and the flags cleared in the app's
 * tables.
 */
package nfc.api;

import static nfc.api.LockFixture.close;
import static nfc.api.LockFixture.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import java.util.ArrayList;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: what the admin's tap carries: clients and logs, spare TIDs, a rename, parameters, deletions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a screen tall enough for the lock's client rows
public class LockPendingTest {
    @Test
    public void aTapCarriesWhatIsPendingForTheLock() {
        SimLock lock = new SimLock("12345678");
        LockFixture.paired(lock);
        int bob = lock.enrol("Bob");
        Activity list = close(lock.tap());   // brings Bob into the app, spare TIDs, the firmware version
        // The enrolled phone's SN is stored as 0 followed by its slot number, which holds only
        // while the slot is a single digit.
        assertEquals("Bob|0" + bob, value("select UserName, SN_Str from tbClientList where SN_Str<>'00'"));
        // The spare TID count and the firmware version arrive with the same tap and are joined
        // here so that one assertion checks both.
        assertEquals("5|1.0.5", value("select count(*) from tbPRC_TID") + "|" + value("select FW_Ver from tbDeviceList"));

        // rename the lock and switch mute and channel mode on in the app: the next tap carries them
        Phone.click(list, "Garage");
        Activity detail = Phone.follow(list);
        ((EditText) detail.findViewById(R.id.lock_name)).setText("Shed");
        // Saving the detail screen stores the new name for the next tap rather than sending it
        // now.
        detail.findViewById(R.id.rightMenuBtn).performClick();
        Phone.click(detail, "Lock parameters");
        Activity params = Phone.follow(detail);
        // Each switch is found by its row title: the first view showing the title, then that
        // view's parent's mainButton, so the title and the switch must share a parent.
        for (String title : new String[] {"Mute", "Channel mode"}) {
            ArrayList<View> row = new ArrayList<>();
            params.getWindow().getDecorView().findViewsWithText(row, title, View.FIND_VIEWS_WITH_TEXT);
            ((View) row.get(0).getParent()).findViewById(R.id.mainButton).performClick();   // the row's switch
        }
        params.findViewById(R.id.rightMenuBtn).performClick();
        // ParamSync 1 marks parameter 00 as pending for the lock; the next tap is expected to
        // reset it to 0.
        assertEquals("1", value("select ParamSync from tbModalParam where ParamID_Str='00'"));
        Phone.back().finish();   // the saved screen (it redraws itself as a new one); back
        detail = close(lock.tap());
        assertEquals("Shed", lock.name);
        assertArrayEquals(new byte[] {1}, lock.params.get(0x00));
        assertArrayEquals(new byte[] {1}, lock.params.get(0x03));
        // LockNM_Sync 0 shows that the rename was delivered.
        assertEquals("Shed|0", value("select DeviceNM, LockNM_Sync from tbDeviceList"));
        // Ordered by ID, parameter 00 is delivered and cleared (0, value 01). Parameter 03 already
        // holds 00 with its flag set again, so the next tap switches channel mode off at the lock.
        assertEquals("0|01|1|00", value("select ParamSync, Value_Str from tbModalParam where ParamID_Str in ('00', '03') order by ParamID_Str"));

        // delete Bob in the app: the next tap deletes him at the lock
        Phone.longClick(detail, "Bob");
        // The long click and then the click select the client row before the right menu button
        // acts on it.
        Phone.click(detail, "Bob");
        detail.findViewById(R.id.rightMenuBtn).performClick();
        lock.tap();
        assertTrue(lock.phones.get(bob).removed);
        assertArrayEquals(new byte[] {0}, lock.params.get(0x03));   // channel mode is for one tap
        assertEquals("0|00", value("select ParamSync, Value_Str from tbModalParam where ParamID_Str='03'"));
        assertEquals("", value("select UserName from tbClientList where SN_Str<>'00'"));
        // The newest log row by LogSN must name the removed client.
        assertEquals("14|Bob", value("select Event, UserNM from tbLog_" + String_Byte.bytArrayToHex(lock.did) + " order by LogSN desc limit 1"));
        // NeedDel_Sync back at 0 shows that no deletion waits for another tap.
        assertEquals("0", value("select NeedDel_Sync from tbDeviceList"));
    }
}
