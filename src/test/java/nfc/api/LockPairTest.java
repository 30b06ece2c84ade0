/*
 * Walks the add-lock flow against simulated locks. A tap with a DIN the lock does not hold must
 * show a pairing failure and store nothing, and a lock with pairing mode off must refuse; a tap on
 * the right lock then pairs. After pairing, the test checks the lock list and the stored device,
 * client and log rows. It also checks that the admin key the lock made decrypts from the stored
 * blob under a key derived from the phone's SIM number.
 */
package nfc.api;

import static nfc.api.LockFixture.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;
import java.util.Arrays;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: home, add a lock, DIN and name, tap: a wrong DIN and a lock not in pairing mode refuse, then the lock pairs. */
@RunWith(RobolectricTestRunner.class)
public class LockPairTest {
    @Test
    public void pairsANewLockFromHome() throws Exception {
        SimLock lock = new SimLock("12345678");
        Activity add = LockFixture.addLock("Alice", "87654321", "Garage");
        String screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("Pairing failed\nTextView: \nThe lock could not be added. Check the DIN"));
        // Both tables must stay empty after a refused pairing; their concatenated empty results
        // still equal the empty string.
        assertEquals("", value("select DID_Str from tbDeviceList") + value("select DID_Str from tbClientList"));

        ((EditText) add.findViewById(R.id.al_din)).setText("12345678");
        // A second lock with the same DIN but pairing mode off, so this refusal comes from the
        // mode and not from the DIN just corrected.
        SimLock busy = new SimLock("12345678");
        busy.pairingMode = false;
        screen = Phone.screen(busy.tap());
        assertTrue(screen, screen.contains("The lock is not ready to pair"));

        // The first lock, still in pairing mode, now matches the DIN typed on the add screen,
        // which is still open.
        lock.tap();
        Activity list = Phone.back();
        assertEquals("The lock has been added.", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.screen(list), Phone.screen(list).contains("Admin\nTextView: Today\nBadgeView: R\nCheckedTextView: Garage\n"));
        String did = String_Byte.bytArrayToHex(lock.did);
        assertEquals("Garage|00|1", value("select DeviceNM, SN_Str, HideLock from tbDeviceList where DID_Str=?", did));
        assertEquals("Alice|00", value("select UserName, SN_Str from tbClientList where DID_Str=?", did));
        // The log table is named per lock after the DID in hex, so its name is built from the
        // lock's DID.
        assertEquals("-1|12|Alice", value("select LogSN, Event, UserNM from tbLog_" + did));
        // the admin key came under the transport key and is kept under the phone's own key
        Cursor c = LockFixture.db().rawQuery("select DID_Key_RandomSimNO, SDID_FID_Key from tbDeviceList", null);
        c.moveToFirst();
        // The phone's own key is the first 16 bytes of GetSID over the SIM number and the stored
        // random blob, which is the key length for AES-128.
        byte[] own = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, c.getBlob(0)), 16);
        assertArrayEquals(lock.phones.get(0).key, AESencrypt.AES_Decrypt(own, c.getBlob(1)));
        c.close();
        assertEquals("Alice|Garage", lock.phones.get(0).name + "|" + lock.name);
    }
}
