/*
 * Sets up a registered phone with a claimed lock, has Bob accept an invitation, and writes his key
 * into the local client list. Bob's e-mail is then moved to another phone, so the server sends a
 * push that removes him. The first delivery of that push gives exactly one notification. All
 * events are then marked read, and the same push is delivered again and a poll is run; neither may
 * add a notification. The read mark has to be set before the replay, since that mark is the rule
 * under test.
 */
package com.melrato.keybutler.ota.model.event;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddClient;
import com.melrato.keybutler.ota.storage.Infos;
import java.util.Collections;
import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import nfc.ota.ClaimLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server event that comes again (a repeated push, or a poll before the read mark) is applied once. */
@RunWith(RobolectricTestRunner.class)
public class EventHandlerTest {
    /**
     * A is used as the lock id throughout; BOB is Bob's first phone id, passed both as hex text
     * and as bytes.
     */
    private static final String A = "04000102030405060708090a0b0c0d0e", BOB = "0b0b0b0b0b0b0b0b";

    @Test
    public void eventThatComesAgainIsNotAppliedAgain() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.register(server, Phone.launch(), "Hank", "hank@example.com");
        OtaFixture.pairedLock(A, "Front door", 5);
        ClaimLock.Prepare_ClaimLock(main, false);
        String bob = OtaFixture.otherPhone(server, "bob@example.com", BOB);
        PendingRequestMaker.singleton(main).put(new Request_AddClient(main, A, "bob@example.com"));
        Phone.runServices();
        // The client id comes from the admin's view of lock A, so Bob's phone reports on the exact
        // invitation that the queued request created.
        ClientApi.reportAddClientResult(bob, AdminApi.getClientsByLock(Infos.singleton(main).getToken(), A).data[0].id, 1, true);
        SQLiteDatabase db = API_DBHelper.getInstance(main).getWritableDatabase(); // Bob's key on the lock, as accepting left it
        // The arguments are positional and must follow appendClientList's parameter order. This
        // row is the local client that the later removal event acts on.
        API_DBHelper.appendClientList(String_Byte.HextoByteArray(A), "Front door", new byte[]{1}, "Bob", "N", "", 0L, "", "", "", "", "",
                String_Byte.HextoByteArray(BOB), BOB, "O", null, null, null, 0L, 0L, "", "", "bob@example.com", "1", 1, "1", "1", db, "tbClientList");

        OtaFixture.otherPhone(server, "bob@example.com", "0c0c0c0c0c0c0c0c"); // Bob's e-mail moves to another phone
        // The latest push is the one the move caused; it is kept so the very same message can be
        // delivered twice.
        String push = server.pushes.get(server.pushes.size() - 1).message;
        OtaFixture.push(push);
        assertEquals(Collections.singletonList("Client account removed"), OtaFixture.notifications());
        Phone.click(main, "Events");
        Activity list = Phone.follow(main);
        Phone.click(list, "Mark all as read");
        Phone.click(list, "Confirm");

        OtaFixture.push(push); // the same push again
        OtaFixture.alarm("EVENT_POLLING", null);
        // Zero means that neither the repeated push nor the event poll produced a notification for
        // the already-read event.
        assertEquals(0, OtaFixture.notifications().size());
        server.stop();
    }
}
