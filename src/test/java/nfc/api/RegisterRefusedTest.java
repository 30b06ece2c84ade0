/*
 * Beams a standard key to the receiving phone, then overwrites the stored credential with random
 * bytes before the tap that would register it. The lock must answer with the not-registered
 * message and change nothing: its spare TID and its phone table stay as they were. The app's row
 * still waits to register, so the phone can retry.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.host.BluetoothPeer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** A credential the admin did not make: the lock refuses the registration (0x0C), the TID stays spare and the phone keeps its key to retry. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRefusedTest {
    @Test
    public void lockRefusesAForeignCredential() {
        SimLock lock = new SimLock("12345678");
        BluetoothPeer alice = BluetoothPeer.admin(lock, "Alice");
        AppStartTest.firstStartAs("Bob");
        LockFixture.close(alice.beam(AccessRight.Std_AccessData));
        // A random 48-byte credential cannot be one the lock made, so the registration fails at
        // the lock.
        LockFixture.db().execSQL("update tbPRC_TID set Credential=randomblob(48)");
        String screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("TextView: Key not registered\nTextView: \nThe lock did not accept the key. Ask the administrator for a new one.\n"));
        assertEquals(1, lock.spareTids.size());
        // A single phone at the lock shows that no new slot was taken.
        assertEquals(1, lock.phones.size());
        assertEquals("C", LockFixture.value("select Admin_Client from tbPRC_TID"));
    }
}
