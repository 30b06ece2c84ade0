/*
 * Checks the deletion of a shared key from end to end. After the shared setup, Alice opens the
 * lock's details, selects Bob's row and deletes it, and the request goes out. Bob's poll removes
 * the lock from his tables and notifies him. Alice's next poll then marks Bob's row as deleted
 * instead of removing it.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the admin deletes the client: the client's phone drops the lock, the admin hears back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a screen tall enough for the lock's client rows
public class OtaDeleteKeyTest {
    @Test
    public void deletedClientDropsTheLockAndTheAdminHearsOfIt() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        Activity home = ShareFixture.bobAccepts(ShareFixture.sendKey(ShareFixture.alicePairs(server, lock)));
        String did = ShareFixture.did(lock);

        Activity detail = ShareFixture.lockDetail(home);
        // The row is long-clicked and then clicked, and only then do the right menu button and
        // Close act on it. The outcome of this sequence is checked only through the rows after
        // runServices.
        Phone.longClick(detail, "Bob");
        Phone.click(detail, "Bob");
        detail.findViewById(R.id.rightMenuBtn).performClick();
        Phone.click(detail, "Close");
        Phone.runServices();   // Request_DeleteClient goes out
        // Alice's row reads Bob|E|1|3: status E, DeleteCheck 1, and sequence number 3, one past
        // the 2 that the accepted key carried.
        assertEquals("Bob|E|1|3;", rows("select UserName, ClientStatus, DeleteCheck, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00'", did));

        Phones.use("bob");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // DELETE_CLIENT
        assertTrue(OtaFixture.notifications().contains("Key deleted"));
        // Neither query has a DID filter, so both tables must be empty for every lock on Bob's
        // phone, not just this one.
        assertEquals("", rows("select DID_Str from tbDeviceList") + rows("select DID_Str from tbPRC_TID"));

        Phones.use("alice");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // DELETE_CLIENT_RECEIVED
        assertTrue(OtaFixture.notifications().contains("Client key deleted"));
        // Status moves from E to D only after Bob's phone has answered, and the row itself stays.
        assertEquals("Bob|D;", rows("select UserName, ClientStatus from tbClientList where DID_Str=? and SN_Str<>'00'", did));
        server.stop();
    }
}
