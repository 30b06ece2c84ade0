/*
 * Walks the admin's sending screens with a live server, then without one. tryEmail checks the two
 * refusals of the e-mail step, while summary comes from ShareFixture. The database checks follow
 * Bob's client row from its local creation with sequence 0 to sequence 2 once the queued requests
 * have left. After server.stop, the same e-mail step must still end with its waiting dialog
 * closed.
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
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job: the admin sends a key online: e-mail, lock, access right, message, summary, send; a pending client. */
@RunWith(RobolectricTestRunner.class)
public class OtaSendKeyTest {
    /**
     * Enters an address, submits it, and waits until the expected refusal text shows. It then
     * cancels the latest dialog so that the next attempt starts on the same e-mail screen.
     */
    private static void tryEmail(Activity choose, String email, String answer) {
        ((EditText) choose.findViewById(R.id.email)).setText(email);
        choose.findViewById(R.id.rightMenuBtn).performClick();
        Phone.until(() -> Phone.screen(choose).contains(answer));
        ShadowDialog.getLatestDialog().cancel();
    }

    @Test
    public void adminSendsAKeyAndAPendingClientAppears() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        Activity home = ShareFixture.alicePairs(server, lock);
        String did = ShareFixture.did(lock);

        Phone.click(home, "Online key");
        Activity choose = Phone.follow(home);
        tryEmail(choose, "alice@example.com", "You cannot send a key to your own e-mail.");
        tryEmail(choose, "nobody@example.com", "No registered account uses this e-mail.");
        // Both refusals kept the e-mail screen open, so it is finished here, and Phone.back then
        // yields home.
        choose.finish();
        home = Phone.back();

        Activity summary = ShareFixture.summary(home, ShareFixture.BOB, "Welcome", false);
        String screen = Phone.screen(summary);
        assertTrue(screen, screen.contains("bob@example.com\nTextView: Lock name\nTextView: Garage\nTextView: Access right\n"
                + "TextView: Any time, every day\nTextView: Message\nTextView: Welcome\n"));
        summary.findViewById(R.id.rightMenuBtn).performClick();
        assertTrue(Phone.screen(summary).contains("The key was sent."));
        // Right after sending, the row exists locally as F with IsCard O and sequence 0. It
        // reaches 2 only after runServices below.
        assertEquals("Bob|F|O|0;", rows("select UserName, ClientStatus, IsCard, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00'", did));
        Phone.click(summary, "Confirm");
        home = Phone.follow(summary);
        Phone.runServices();   // Request_FirstCredential goes out, with its Request_AddClient

        // No pending request is left, so both requests that runServices handled were taken off the
        // queue.
        assertEquals(0, PendingRequestKeeper.singleton(Phone.app()).getAll().length);
        assertEquals("Bob|F|2;", rows("select UserName, ClientStatus, CommSeq_SN from tbClientList where DID_Str=? and SN_Str<>'00'", did));
        // count(*) always returns one row, so the result is "n;" and never "", even when n is 0.
        assertEquals("4;", rows("select count(*) from tbPRC_TID where DID_Str=? and FID_Str=''", did));   // a spare TID is used
        // The server stops before the last step, so the e-mail lookup below cannot succeed. No
        // text is asserted there; the test waits only for the dialog to close.
        server.stop();

        // without the server the e-mail cannot be looked up: the waiting dialog closes
        Phone.click(home, "Online key");
        Activity offline = Phone.follow(home);
        ((EditText) offline.findViewById(R.id.email)).setText("carol@example.com");
        offline.findViewById(R.id.rightMenuBtn).performClick();
        Phone.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
