/*
 * Exercises the receiving side of a shared key twice over the same lock. First Bob rejects the key
 * from its event briefing. That leaves his tables empty and makes Alice's phone drop her client
 * row for him. Alice then sends again and Bob accepts: his phone stores the lock, the Locks list
 * shows it, and Alice's client row becomes active. CLIENT is the query that both checks of Alice's
 * client row use.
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
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the client sees the key; reject stores nothing and the admin drops it; a key sent again is accepted and activated. */
@RunWith(RobolectricTestRunner.class)
public class OtaReceiveKeyTest {
    private static final String CLIENT = "select UserName, ClientStatus, IsCard, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00'";

    @Test
    public void clientRejectsThenAcceptsAndTheAdminHearsOfIt() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        ShareFixture.sendKey(ShareFixture.alicePairs(server, lock));
        String did = ShareFixture.did(lock);

        Phones.use("bob");
        Activity home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // ADD_CLIENT and FIRST_CREDENTIAL
        // The list must hold exactly this one entry, so the two events fetched by this poll
        // produce a single notification.
        assertEquals(Arrays.asList("New key received"), OtaFixture.notifications());
        Activity briefing = ShareFixture.briefing(home, "New key received");
        String screen = Phone.screen(briefing);
        // The screen dump must show the sender, her name, the lock, the access right and the
        // message, followed by both buttons in that order.
        assertTrue(screen, screen.contains("alice@example.com\nTextView: Name\nTextView: Alice\nTextView: Lock name\nTextView: Garage\n"
                + "TextView: Access right\nTextView: Any time, every day\nTextView: Message\nTextView: Welcome\nButton: Accept\nButton: Reject\n"));
        Phone.click(briefing, "Reject");
        assertTrue(briefing.isFinishing());
        // Rejecting stores nothing at all on Bob's phone: both unfiltered queries return "".
        assertEquals("", rows("select DID_Str from tbDeviceList") + rows("select DID_Str from tbPRC_TID"));

        Phones.use("alice");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // ADD_CLIENT_REJECTED
        // An empty result means Alice's phone removed Bob's client row entirely, unlike the
        // deletion flow in OtaDeleteKeyTest, where the row stays with status D.
        assertEquals("", rows(CLIENT, did));
        assertTrue(OtaFixture.notifications().contains("The client rejected the key"));
        ShareFixture.sendKey(home);

        Phones.use("bob");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        Phone.click(ShareFixture.briefing(home, "New key received"), "Accept");
        Phone.runServices();
        // The resent key carries sequence number 3, one past the 2 that the rejected key used.
        assertEquals("Garage|Alice|3;", rows("select DeviceNM, Administrator, CommSeq_SN from tbDeviceList where DID_Str=?", did));
        // This row exists right after accepting; OtaClientOpensTest shows that it is gone once Bob
        // has tapped the lock.
        assertEquals("C|1;", rows("select Admin_Client, RollingNO from tbPRC_TID where DID_Str=?", did));   // to register at the lock
        Phone.back().finish();   // the inbox
        // After the inbox is finished, the screen left behind offers Locks, and the list it opens
        // must contain the lock.
        Phone.click(Phone.back(), "Locks");
        assertTrue(Phone.screen(Phone.follow(home)).contains("Garage"));

        Phones.use("alice");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // ADD_CLIENT_ACCEPTED
        // Bob|1|O|3: status 1 after acceptance, IsCard O, and sequence number 3 from the resent
        // key.
        assertEquals("Bob|1|O|3;", rows(CLIENT, did));
        assertTrue(OtaFixture.notifications().contains("Key delivered to the client"));
        server.stop();
    }
}
