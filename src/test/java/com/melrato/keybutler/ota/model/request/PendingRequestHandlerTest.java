/*
 * Prepares Frank's phone and two locks that Dave has claimed, then queues a claim for each lock.
 * claimB is dated one second earlier, so it is the older request. After the sender runs, Dave's
 * unread events show the order in which the claims reached the server. A request the server cannot
 * satisfy is then queued, and its executeCountWhilePending is followed through a direct run, a
 * YOUNG alarm and a MIDDLE alarm.
 */
package com.melrato.keybutler.ota.model.request;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sender's rules: oldest request first; a failed request is kept and counted; each generation's limit. */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestHandlerTest {
    private static final String A = "04000102030405060708090a0b0c0d0e", B = "04001112131415161718191a1b1c1d1e";

    @Test
    public void oldestFirstAndEachGenerationRetriesUpToItsLimit() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.register(server, Phone.launch(), "Frank", "frank@example.com");
        PendingRequestKeeper queue = PendingRequestKeeper.singleton(main);
        String dave = OtaFixture.otherPhone(server, "dave@example.com", "0badcafe0badcafe");
        OtaFixture.claim(dave, A, 1);
        OtaFixture.claim(dave, B, 1);
        OtaFixture.pairedLock(A, "A", 5);
        OtaFixture.pairedLock(B, "B", 5);

        Request claimA = new Request_ClaimLock(main, A, false), claimB = new Request_ClaimLock(main, B, false);
        // claimA is put first. So B can only reach the server first if the sender orders requests
        // by createDate rather than by insertion.
        claimB.createDate = new Date(claimA.createDate.getTime() - 1000);
        PendingRequestMaker.singleton(main).put(claimA);
        PendingRequestMaker.singleton(main).put(claimB);
        Phone.runServices();
        Event[] daveHears = EventApi.getAllUnreadEvents(dave, main).data; // in the order the claims reached the server
        assertEquals(B, daveHears[0].DID);
        assertEquals(A, daveHears[1].DID);

        Request fails = new Request_AddClient(main, A, "nobody@example.com"); // no such account: kept
        // Starting at YOUNG's limit, the test follows the count through three steps. The direct
        // run still sends the request, so the count becomes limit+1. The YOUNG alarm then leaves
        // it alone, so it stays at limit+1. The MIDDLE alarm sends it again, giving limit+2. With
        // a limit of 3, the counts would be 4, 4 and 5.
        fails.executeCountWhilePending = Generation.YOUNG.countLimit;
        PendingRequestMaker.singleton(main).put(fails);
        Phone.runServices();
        // Index 0 is this request, because both claims succeeded and left the queue.
        assertEquals(Generation.YOUNG.countLimit + 1, queue.getAll()[0].executeCountWhilePending);
        OtaFixture.alarm("REQUEST_SENDING", Generation.YOUNG);
        assertEquals(Generation.YOUNG.countLimit + 1, queue.getAll()[0].executeCountWhilePending);
        OtaFixture.alarm("REQUEST_SENDING", Generation.MIDDLE);
        assertEquals(Generation.YOUNG.countLimit + 2, queue.getAll()[0].executeCountWhilePending);
        server.stop();
    }
}
