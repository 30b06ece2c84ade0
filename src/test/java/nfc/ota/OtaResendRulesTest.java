/*
 * Checks what happens when Alice sends Bob a second key before he has answered the first. Her
 * client table then holds both the withdrawn entry and the new one. Bob opens each key from its
 * own notification: the older one is refused with a message and stores nothing, and the newer one
 * is accepted. Alice's poll ends with the withdrawn row deleted and the new one active. tap picks
 * the notification whose event extra carries a given sequence number.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A key sent again before the answer withdraws the first (a delete, a newer number): the client refuses the older key. */
@RunWith(RobolectricTestRunner.class)
public class OtaResendRulesTest {
    /** The user taps the notification of the event with this sequence number. */
    private static Activity tap(String seq) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // Searches the JSON text of the EVENT extra. For seq "2" it looks for
            // "seq_number":"2"; the quotes keep it from matching "12" or "24".
            if (open.getStringExtra("EVENT").contains("\"seq_number\":\"" + seq + "\""))
                return Phone.deliver(open);
        }
        // Throwing instead of returning null makes a missing notification fail the test at the
        // tap.
        throw new IllegalStateException("no notification of " + seq);
    }

    @Test
    public void olderKeyIsRefusedAfterItWasWithdrawn() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        Activity home = ShareFixture.sendKey(ShareFixture.alicePairs(server, lock));   // sequence number 2
        String did = ShareFixture.did(lock);

        ShareFixture.send(ShareFixture.summary(home, ShareFixture.BOB, "Again", true));   // withdrawn (3), sent again (4)
        // Ordered by SN: the first row now has status E with 3 for the withdrawal, and the new one
        // has status F with 4.
        assertEquals("E|3;F|4;", rows("select ClientStatus, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00' order by SN", did));

        Phones.use("bob");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        Activity withdrawn = tap("2");
        Phone.click(withdrawn, "Accept");
        // After Accept, the withdrawn key's screen stays open and shows this message; Confirm then
        // closes it.
        assertTrue(Phone.screen(withdrawn).contains("This request is no longer valid."));
        Phone.click(withdrawn, "Confirm");
        // The refusal stores nothing, so the next accept starts from an empty device table.
        assertEquals("", rows("select DID_Str from tbDeviceList"));
        Phone.click(tap("4"), "Accept");
        Phone.runServices();
        // Exactly one device row exists, and it carries 4, the number of the newer key.
        assertEquals("Garage|4;", rows("select DeviceNM, CommSeq_SN from tbDeviceList"));

        Phones.use("alice");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        // D|3;1|4;: the withdrawn row is confirmed deleted and the accepted key is active with
        // status 1.
        assertEquals("D|3;1|4;", rows("select ClientStatus, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00' order by SN", did));
        server.stop();
    }
}
