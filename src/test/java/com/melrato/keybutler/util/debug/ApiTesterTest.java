/*
 * Registers Alice against the test server, opens ApiTester, and checks that the screen shows the
 * stored token. It fills the input fields, then clicks each api button in turn. After each click
 * it runs the tester's handler looper and then the main looper, and requires a new "Https" log
 * line whose URL is on the test server's /api/ path and also appears in the screen's log view.
 */
package com.melrato.keybutler.util.debug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.storage.Infos;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** The debug screen: each button fires its api call on the server, the screen shows the Https log lines. */
@RunWith(RobolectricTestRunner.class)
public class ApiTesterTest {
    /**
     * These texts are the button labels that Phone.click looks for; all the calls run one after
     * another on the same server and account.
     */
    private static final String[] API_BUTTONS = {"getAllClients", "getClientsByLock", "getAllUnreadEvents", "getEvent",
            "markEventAsRead", "createClient", "firstCredential", "updateCredential", "getCredential", "deleteClient",
            "acceptInvitation", "rejectInvitation", "getPublicKey", "getAllLogs", "getLogsAfterSomeDate", "getLogById"};

    @Test
    public void eachButtonCallsTheServerAndTheLogShowsIt() {
        BackendServer server = OtaFixture.server();
        OtaFixture.register(server, Phone.launch(), "Alice", "alice@example.com");
        ApiTester tester = Robolectric.buildActivity(ApiTester.class).setup().get();
        String screen = Phone.screen(tester);
        assertTrue(screen, screen.contains("token: " + Infos.singleton(tester).getToken() + "\n"));

        // fields and values are paired by index, so both arrays must keep the same length and
        // order.
        int[] fields = {R.id.lock, R.id.eventId, R.id.logId, R.id.email, R.id.clientId, R.id.seqNum};
        String[] values = {"04000000000000000000000000000001", "1", "1", "alice@example.com", "1", "1"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) tester.findViewById(fields[i])).setText(values[i]);
        for (String button : API_BUTTONS) {
            // The count is taken before the click, so a larger count afterwards proves this button
            // made its own request.
            int before = ShadowLog.getLogsForTag("Https").size();
            Phone.click(tester, button);
            // The call runs on the looper behind mHandler, and the screen is updated on the main
            // looper. Both are idled, in that order, before anything is checked.
            shadowOf(tester.mHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            List<LogItem> https = ShadowLog.getLogsForTag("Https");
            assertTrue(button, https.size() > before);
            // Splitting on spaces and taking index 1 gives the URL, whether or not the method word
            // carries a "(PATCH)" suffix.
            String url = https.get(https.size() - 1).msg.split(" ")[1];   // "GET|POST[(PATCH)] URL -> CODE BODY"
            assertTrue(button + ": " + url, url.startsWith(server.url() + "/api/"));
            if (!button.equals("getCredential"))   // it shows the log only when the event exists
                assertTrue(button, ((TextView) tester.findViewById(R.id.log)).getText().toString().contains(url));
        }
    }
}
