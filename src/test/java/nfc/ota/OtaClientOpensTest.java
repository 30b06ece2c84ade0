/*
 * Runs one scenario across two simulated phones that share a backend server and a simulated lock.
 * The shared steps pair the lock to Alice and have Bob accept her key. Bob then taps the lock
 * twice: first with the key he got from the server, then with the key the lock holds for him.
 * Finally Alice polls and finds Bob's opening in her log table for the lock. Each Phones.use call
 * changes which phone the following Phone calls and rows() queries act on.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the client registers at the lock with the key it got online and opens it; the log of it reaches the admin (ADD_LOG). */
@RunWith(RobolectricTestRunner.class)
public class OtaClientOpensTest {
    @Test
    public void clientOpensTheLockWithTheOnlineKey() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        ShareFixture.bobAccepts(ShareFixture.sendKey(ShareFixture.alicePairs(server, lock)));
        String did = ShareFixture.did(lock);

        Phones.use("bob");
        Phone.launch();
        String screen = Phone.screen(lock.tap());   // registers with the online key, and opens
        assertTrue(screen, screen.contains("The lock is open."));
        // Bob must be the second phone the lock knows, after the phone that paired it.
        assertEquals("Bob", lock.phones.get(1).name);
        // rows() prints a null column as "null", so "" can only mean that no row matched. Bob's
        // phone therefore holds no tbPRC_TID row for this lock once his registration is done.
        assertEquals("", rows("select Admin_Client from tbPRC_TID where DID_Str=?", did));
        Phone.click(Phone.back(), "Close");
        screen = Phone.screen(lock.tap());   // now with its own key
        assertTrue(screen, screen.contains("The lock is open."));
        Phone.runServices();   // the logs go up (Request_AddLog)

        Phones.use("alice");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // ADD_LOG
        SimLock.Event open = lock.log.get(lock.log.size() - 1);
        // The expected text is built from the last entry in the lock's own log. It reads
        // sn|1|Bob|1;, where 1 is the event and the last 1 is OTA_log. Alice's row is looked up by
        // that same serial number, so only Bob's latest opening can match.
        assertEquals(open.sn + "|1|Bob|1;", rows("select LogSN, Event, UserNM, OTA_log from tbLog_" + did + " where LogSN=?", "" + open.sn));
        server.stop();
    }
}
