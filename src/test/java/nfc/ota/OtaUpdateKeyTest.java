/*
 * Checks a change of Bob's access right made from Alice's side. oneTime changes it and waits until
 * a request is queued, and runServices sends it. Bob's poll stores the new sequence number and
 * shows One-time access in his briefing. Alice's poll clears the AccessSync flag and shows the
 * same text in her own briefing for the client.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the admin changes the client's access right: the client stores it, the admin hears back with its text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // a screen tall enough for the lock's client rows
public class OtaUpdateKeyTest {
    @Test
    public void changedAccessRightReachesTheClientAndComesBack() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        Activity home = ShareFixture.bobAccepts(ShareFixture.sendKey(ShareFixture.alicePairs(server, lock)));
        String did = ShareFixture.did(lock);

        ShareFixture.oneTime(home, "Bob");
        Phone.runServices();   // Request_UpdateCredential goes out
        // Sequence 3 follows the 2 that the accepted key used. AccessSync 1 stays set until Bob's
        // answer arrives.
        assertEquals("Bob|3|1;", rows("select UserName, CommSeq_SN, AccessSync from tbClientList where DID_Str=? and SN_Str<>'00'", did));

        Phones.use("bob");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // UPDATE_CREDENTIAL
        assertTrue(OtaFixture.notifications().contains("Key updated"));
        // Bob's stored sequence number becomes 3, the same as in Alice's row.
        assertEquals("3;", rows("select SeqNO from tbNewSeqNO where DID_Str=?", did));
        String screen = Phone.screen(ShareFixture.briefing(home, "Key updated"));
        // The briefing shows the lock name followed by the new access right text.
        assertTrue(screen, screen.contains("Garage\nTextView: Access right\nTextView: One-time access\n"));

        Phones.use("alice");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // UPDATE_CREDENTIAL_RECEIVED
        // The sequence stays 3 while AccessSync drops to 0, the only change Bob's answer makes to
        // this row.
        assertEquals("Bob|3|0;", rows("select UserName, CommSeq_SN, AccessSync from tbClientList where DID_Str=? and SN_Str<>'00'", did));
        screen = Phone.screen(ShareFixture.briefing(home, "Client key updated"));
        assertTrue(screen, screen.contains("bob@example.com\nTextView: Name\nTextView: Bob\nTextView: Lock name\nTextView: Garage\n"
                + "TextView: Access right\nTextView: One-time access\n"));
        server.stop();
    }
}
