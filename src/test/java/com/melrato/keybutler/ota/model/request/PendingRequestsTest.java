/*
 * Keeps the network off while a claim from ClaimLock.Prepare_ClaimLock and an account update are
 * queued, so both wait. With the network back, one YOUNG sender alarm sends them, empties the
 * queue and leaves the lock in Infos' list of OTA locks. Then Dave claims the lock. The GENERAL
 * alarm, run offline, queues a SYNC_CLIENTS request, and the next sender alarm removes it once the
 * server refuses it.
 */
package com.melrato.keybutler.ota.model.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import nfc.ota.ClaimLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: queued requests wait for the network, go out with the sender alarm, and leave on success or abort. */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestsTest {
    private static final String A = "04000102030405060708090a0b0c0d0e";

    @Test
    public void queuedRequestsGoOutWhenTheNetworkIsThere() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.register(server, Phone.launch(), "Frank", "frank@example.com");
        PendingRequestKeeper queue = PendingRequestKeeper.singleton(main);
        OtaFixture.pairedLock(A, "Front door", 5);
        // Turned off before anything is queued, so runServices cannot send; that is why two
        // requests remain.
        OtaFixture.network(false);
        ClaimLock.Prepare_ClaimLock(main, true); // as pairing does on a registered phone
        PendingRequestMaker.singleton(main).put(new Request_UpdateAccount(main));
        Phone.runServices();
        assertEquals(2, queue.getAll().length);

        OtaFixture.network(true);
        OtaFixture.alarm("REQUEST_SENDING", Generation.YOUNG);
        assertEquals(0, queue.getAll().length);
        assertArrayEquals(new String[]{A}, Infos.singleton(main).getAll_OTA_Lock());

        // another account takes the lock: the daily sync of it is refused ("No such lock") and dropped
        String dave = OtaFixture.otherPhone(server, "dave@example.com", "0badcafe0badcafe");
        OtaFixture.claim(dave, A, 6);
        // Offline again, so the request that the GENERAL alarm creates stays in the queue where
        // its operation can be checked.
        OtaFixture.network(false);
        OtaFixture.alarm("GENERAL", null);
        assertEquals(Operation.SYNC_CLIENTS, queue.getAll()[0].operation);
        OtaFixture.network(true);
        OtaFixture.alarm("REQUEST_SENDING", Generation.YOUNG);
        assertEquals(0, queue.getAll().length);
        server.stop();
    }
}
