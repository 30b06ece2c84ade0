/*
 * Checks the daily client sync and account renames between the two phones. It reads the Https log
 * tag through calls() and the phones' tables. Alice's GENERAL alarm sends the sync and confirm
 * requests, and Bob's poll answers that he still holds the key. Alice's poll takes that answer and
 * Bob's new name, and Bob's last poll takes Alice's new name. rename walks the settings screens on
 * the phone in hand.
 */
package nfc.ota;

import static nfc.ota.ShareFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job: the admin's daily client sync asks the client to confirm and gets its answer; a renamed account reaches the peer. */
@RunWith(RobolectricTestRunner.class)
public class OtaSyncTest {
    /** What the phone told the server and heard from it since the last look. */
    private static String calls() {
        // toString joins all the tag's entries into one searchable string. The clear must follow
        // the read, or the next look would include this step's calls again.
        String calls = ShadowLog.getLogsForTag("Https").toString();
        ShadowLog.clear();
        return calls;
    }

    /** From home: settings, personal settings, the new name, save; the update goes out. */
    private static void rename(Activity home, String name) {
        home.findViewById(R.id.rightMenuBtn).performClick();
        Activity setting = Phone.follow(home);
        Phone.click(setting, setting.getString(R.string.personal_setting));
        Activity personal = Phone.follow(setting);
        ((EditText) personal.findViewById(R.id.name)).setText(name);
        personal.findViewById(R.id.rightMenuBtn).performClick();
        Phone.runServices();
    }

    @Test
    public void clientSyncConfirmsTheClientAndNamesReachThePeers() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        ShareFixture.bobAccepts(ShareFixture.sendKey(ShareFixture.alicePairs(server, lock)));
        String did = ShareFixture.did(lock);

        // Called once with its result dropped, which discards the traffic from the setup so that
        // the match below sees only the sync.
        calls();
        OtaFixture.alarm("GENERAL", null);   // the daily sync: Request_SyncClients, then Request_ConfirmClient
        String sent = calls();
        // (?s) lets .* cross line breaks. The pattern needs the sync call, then later a
        // confirm_client call, each answered with 200, in that order.
        assertTrue(sent, sent.matches("(?s).*/api/client/sync/ -> 200 .*/confirm_client/\\S* -> 200 .*"));

        Phones.use("bob");
        Activity home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // CONFIRM_CLIENT: Bob still holds the key
        assertTrue(calls().contains("result=TRUE"));
        // Bob's sequence row for the lock still reads 2, the number of the key he accepted, with
        // RollingNO 1.
        assertEquals("2|1;", rows("select SeqNO, RollingNO from tbNewSeqNO where DID_Str=?", did));
        // Bob renames himself while his phone is still in hand, so that Alice's next poll can
        // carry the change.
        rename(home, "Robert");

        Phones.use("alice");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // CONFIRM_CLIENT_RESULT and UPDATE_ACCOUNT
        assertTrue(calls().contains("\"operation\":\"CONFIRM_CLIENT_RESULT\""));
        // Robert replaces Bob in Alice's client row, while status 1 and IsCard O stay as they were
        // after the confirm result.
        assertEquals("Robert|1|O;", rows("select UserName, ClientStatus, IsCard from tbClientList where DID_Str=? and SN_Str<>'00'", did));
        rename(home, "Alicia");

        Phones.use("bob");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);   // UPDATE_ACCOUNT
        // Administrator now reads Alicia on Bob's phone, while the lock name is unchanged.
        assertEquals("Garage|Alicia;", rows("select DeviceNM, Administrator from tbDeviceList where DID_Str=?", did));
        server.stop();
    }
}
