/*
 * Plays Bob's phone receiving a key from an admin phone that BluetoothPeer simulates, then tapping
 * a SimLock twice. After the first tap the spare TID must be used up, with Bob's name and the
 * one-time access stored at the lock and tbPRC_TID empty. The second tap opens with the lock's own
 * key for Bob and adds one log event.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.host.BluetoothPeer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import java.security.interfaces.RSAPublicKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** Job (phone to phone, receiving phone): Alice's phone beams a key to Bob's; his next tap registers it at the lock (04 04/05) and opens. */
@RunWith(RobolectricTestRunner.class)
public class P2pReceiveTest {
    @Test
    public void receivedKeyRegistersAtTheNextTap() {
        SimLock lock = new SimLock("12345678");
        BluetoothPeer alice = BluetoothPeer.admin(lock, "Alice");
        // The spare TID the package should carry; after registration lock.phones is looked up by
        // the same number.
        int tid = lock.spareTids.keySet().iterator().next();
        AppStartTest.firstStartAs("Bob");
        String screen = Phone.screen(alice.beam(KeyFixture.ONE_TIME));
        assertTrue(screen, screen.contains("TextView: Front door\nTextView: \nA new key has been added for this lock.\n"));
        assertEquals("DID" + new String(lock.did, 0, 10), alice.result);
        assertEquals(2048, ((RSAPublicKey) API_PRCProcess.ClientPubKey).getModulus().bitLength());   // the session key's RSA key
        // Before the tap the TID waits as a client entry (Admin_Client C) with its SN as two hex
        // digits, for example 3 gives 03|C.
        assertEquals(String.format("%02x|C", tid), LockFixture.value("select SN_Str, Admin_Client from tbPRC_TID"));   // to register

        LockFixture.close(Phone.back());
        screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("TextView: Front door\nTextView: \nThe lock is open.\n"));
        assertTrue(lock.spareTids.isEmpty());
        assertEquals("Bob", lock.phones.get(tid).name);
        assertArrayEquals(KeyFixture.ONE_TIME, lock.phones.get(tid).access);
        // An empty value means no tbPRC_TID row is left once the lock has registered the TID.
        assertEquals("", LockFixture.value("select * from tbPRC_TID"));
        LockFixture.close(Phone.back());
        int events = lock.log.size();
        assertTrue(Phone.screen(lock.tap()).contains("The lock is open."));   // with the lock's own key for Bob now
        assertEquals(events + 1, lock.log.size());
    }
}
