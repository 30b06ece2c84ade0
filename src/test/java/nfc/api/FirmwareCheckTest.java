/*
 * Starts a backend server with no firmware, pairs a simulated lock, and moves the main looper
 * forward one day at a time. Each day's background check is awaited through the FW_Qty broadcasts
 * before its events are checked. The helpers read the notifications posted so far and the stored
 * LOCAL_NEW_FIRMWARE events. firmwareList opens the firmware list, waits until its screen has
 * changed, then leaves it so the next call starts from home again.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: firmware check. The daily background check raises a "new firmware" event only once the
 * server has a newer version for the lock's model; the firmware list marks the lock "available",
 * then "up to date" once the lock runs that version; without an answer it asks for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the end of a background firmware check: it tells the home screen how many locks are outdated. */
    private static void checked(int times) {
        // Counts every FW_Qty broadcast since the test began, so times is cumulative: 1 after the
        // first day, 2 after the second.
        Phone.until(() -> shadowOf(Phone.app()).getBroadcastIntents().stream().filter(b -> b.hasExtra("FW_Qty")).count() >= times);
    }

    private static Event[] newFirmware() {
        return VisibleEventKeeper.singleton(Phone.app()).getEventsByOperation(Operation.LOCAL_NEW_FIRMWARE);
    }

    private static String firmwareList(Activity home) {
        Phone.click(home, "Firmware");
        Activity list = Phone.follow(home);
        String screen = Phone.screen(list);
        // Waits up to 300 settle steps for the screen to differ from its first render, that is,
        // for the answer to arrive. If nothing changes, the last screen is still returned, so the
        // caller's assert shows what was there.
        for (int i = 0; i < 300 && screen.equals(Phone.screen(list)); i++)
            Phone.settle(10);
        screen = Phone.screen(list);
        // Closing the list and going back returns the home screen to the front for the next step.
        list.finish();
        Phone.back();
        return screen;
    }

    @Test
    public void newerVersionOnTheServerOnly() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Points the app at this server; the port was chosen when the server started.
        System.setProperty("keybutler.backend", server.url());
        try {
            SimLock lock = new SimLock("12345678");   // model 0400, firmware 1.0.5
            LockFixture.paired(lock).finish();
            Activity home = Phone.back();
            Phone.runServices();

            // a day later: the server has no firmware for the model (404)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
            // The check runs off the main thread, so the test waits for its broadcast before
            // reading events.
            checked(1);
            assertEquals(0, newFirmware().length);

            // the next day it has 1.1.0
            server.addFirmware("0400", "1.1.0", "Faster motor", new byte[64]);
            // Another 24 hours starts the second daily check, which now finds 1.1.0 for the lock's
            // model.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
            checked(2);
            assertEquals(1, newFirmware().length);
            // The offered version is stored per model in tbFW_Event.
            assertEquals("1.1.0", LockFixture.value("select FW_Version from tbFW_Event where ModelID='0400'"));
            List<Notification> shown = notifications();
            assertEquals(1, shown.size());
            assertEquals("New firmware", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Lock name: Garage", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

            String screen = firmwareList(home);
            assertTrue(screen, screen.contains("TextView: Update available\nCheckedTextView: Garage\n"));

            lock.fw = "1.1.0";   // the lock runs the new firmware; a tap brings its version
            LockFixture.close(lock.tap());
            screen = firmwareList(home);
            assertTrue(screen, screen.contains("TextView: Up to date\nCheckedTextView: Garage\n"));

            // With the server gone, the list gets no answer; the finally block stops it again
            // whatever the outcome.
            server.stop();
            screen = firmwareList(home);
            assertTrue(screen, screen.contains("== dialog\nTextView: No network\n"));
        } finally {
            server.stop();
        }
    }
}
