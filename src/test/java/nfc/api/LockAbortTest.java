/*
 * Enrols a phone at a simulated lock by tapping while the lock is armed, then marks that phone's
 * key removed at the lock and taps again. The second tap must show the deletion, drop the phone
 * from the lock's table and reset the lock's session to -1. It must also leave no rows for the
 * lock in the app's device, client and access-right tables.
 */
package nfc.api;

import static nfc.api.LockFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** Job: a phone whose key was deleted learns it at its next tap; both sides forget it and the session is aborted (02 05). */
@RunWith(RobolectricTestRunner.class)
public class LockAbortTest {
    @Test
    public void aDeletedPhoneIsToldAndTheSessionAborted() {
        AppStartTest.firstStartAs("Gina");
        SimLock lock = new SimLock("1");
        lock.enrol("Dan");
        lock.armed = true;   // Dan let the lock take a new phone
        String screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("This phone has been added to the lock."));
        assertEquals("Gina", lock.phones.get(1).name);
        // The new phone sits in slot 1 at the lock, and the app keeps that slot as the two-digit
        // string 01.
        assertEquals("01", value("select SN_Str from tbDeviceList"));

        lock.phones.get(1).removed = true;   // Dan deleted Gina's key
        screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("Key deleted"));
        assertFalse(lock.phones.containsKey(1));
        assertEquals(-1, lock.session);
        // Concatenating the three results lets one assertion prove all three tables empty, since
        // value gives an empty string when a query has no rows.
        assertEquals("", value("select DID_Str from tbDeviceList") + value("select DID_Str from tbClientList")
                + value("select DID_Str from tbAccessRight where DID_Str=?", String_Byte.bytArrayToHex(lock.did)));
    }
}
