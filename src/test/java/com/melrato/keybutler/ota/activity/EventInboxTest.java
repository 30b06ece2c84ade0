/*
 * Erin registers, gets two paired OTA locks written straight to the database and claims them on
 * the server. Dave, on another account, then claims both with a higher rolling number. One push
 * delivers three events and a poll brings the fourth, and the total of four shows none arrived
 * twice. Opening one event and marking all read then clears the notifications and the badge.
 */
package com.melrato.keybutler.ota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.Arrays;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import nfc.ota.ClaimLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: server events arrive by push and by polling, once each, and are read in the inbox. */
@RunWith(RobolectricTestRunner.class)
public class EventInboxTest {
    /**
     * Two lock DIDs, in the hex form that pairedLock and claim take.
     */
    private static final String A = "04000102030405060708090a0b0c0d0e", B = "04001112131415161718191a1b1c1d1e";

    @Test
    public void eventsArriveOnceAndAreReadInTheInbox() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.register(server, Phone.launch(), "Erin", "erin@example.com");
        OtaFixture.pairedLock(A, "Front door", 5);
        OtaFixture.pairedLock(B, "Back door", 5);
        ClaimLock.Prepare_ClaimLock(main, true); // as pairing does on a registered phone
        // Sends the claims that Prepare_ClaimLock queued, so both locks are Erin's before Dave
        // claims them.
        Phone.runServices();
        String dave = OtaFixture.otherPhone(server, "dave@example.com", "0badcafe0badcafe");
        // 6 is above the 5 that pairedLock stored.
        OtaFixture.claim(dave, A, 6);
        OtaFixture.claim(dave, B, 6);

        OtaFixture.push(server.pushes.get(0).message);
        assertEquals(Arrays.asList("Lock claimed", "Lock claimed", "Lock claimed by another phone"), OtaFixture.notifications());
        assertTrue(Phone.screen(main).contains("BadgeView: 3"));
        OtaFixture.alarm("EVENT_POLLING", null);
        assertTrue(Phone.screen(main).contains("BadgeView: 4"));

        Phone.click(main, "Events");
        Activity list = Phone.follow(main);
        Phone.click(list, "Lock claimed by another phone");
        Activity briefing = Phone.follow(list);
        assertTrue(Phone.screen(briefing).contains("Another admin has claimed this lock."));
        VisibleEventKeeper events = VisibleEventKeeper.singleton(main);
        // Opening one of the four events leaves 3 unread.
        assertEquals(3, events.getCountForUnread());
        briefing.onBackPressed();
        list = Phone.back();
        Phone.click(list, "Mark all as read");
        Phone.click(list, "Confirm");
        assertEquals(4, events.getCountForAll());
        assertEquals(0, events.getCountForUnread());
        assertEquals(0, OtaFixture.notifications().size());
        assertFalse(Phone.screen(main).contains("BadgeView"));
        server.stop();
    }
}
