/*
 * Runs two app instances against a simulated backend and lock, switching between them with
 * Phones.use. The admin pairs and shares a key, and the receiving user accepts it and registers it
 * with a tap. The admin then sets that user's access to one time and runs the services, and the
 * user's polling alarm marks the stored TID for update. The next tap writes the new access right
 * to the lock and clears the mark, and the admin's following tap syncs the right back into its own
 * tables.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import nfc.api.AccessRight;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job (key sharing): Bob's key registers at the lock; the admin's change of his access right reaches the lock at his next tap (04 06) and stays in the admin's next sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a screen tall enough for the lock's client rows
public class CredentialUpdateTest {
    /**
     * Finds the lock's slot by the phone's stored name rather than by number; returns null when no
     * slot has that name.
     */
    private static SimLock.Key bob(SimLock lock) {
        for (SimLock.Key k : lock.phones.values())
            if (k.name.equals("Bob"))
                return k;
        return null;
    }

    @Test
    public void changedAccessRightTravelsToTheLock() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        ShareFixture.bobAccepts(ShareFixture.sendKey(ShareFixture.alicePairs(server, lock)));
        // Phones.use switches which app instance the following Phone calls drive, and each switch
        // here is followed by a launch.
        Phones.use("bob");
        Phone.launch();
        assertTrue(Phone.screen(lock.tap()).contains("The lock is open."));   // registers (04 04/05)
        assertArrayEquals(AccessRight.Std_AccessData, bob(lock).access);

        Phones.use("alice");
        ShareFixture.oneTime(Phone.launch(), "Bob");
        Phone.runServices();
        Phones.use("bob");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        // UpdateFlag T marks the TID's access right as waiting for the next tap; after that tap
        // the flag is empty.
        assertEquals("T;", rows("select UpdateFlag from tbPRC_TID"));
        assertTrue(Phone.screen(lock.tap()).contains("The lock is open."));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0x19, 0, 0}, bob(lock).access);
        assertEquals(";", rows("select UpdateFlag from tbPRC_TID"));

        Phones.use("alice");
        Phone.launch();
        lock.tap();   // the admin's sync gives Bob's access right as the lock holds it
        // The admin's copy of the access right for slot 01 now holds the end date the lock
        // reported.
        assertEquals("36889;", rows("select EndDate from tbAccessRight where SN_Str='01'"));
        // The backend is stopped at the end of the test.
        server.stop();
    }
}
