/*
 * Pairs a lock, has it report a battery level of 1 at a tap, then starts the app's services and
 * moves the main looper eight hours on. The background scan must then have stored exactly one
 * local low-battery event for the lock's DID and posted one notification that names the lock.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import java.time.Duration;
import java.util.List;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: low battery. A lock that reported a flat battery at a tap gets a local event and a notification. */
@RunWith(RobolectricTestRunner.class)
public class LowBatteryTest {

    @Test
    public void theBackgroundScanRaisesTheEvent() {
        SimLock lock = new SimLock("12345678");
        // Finishing the lock list and going back leaves the home screen on top before the tap.
        LockFixture.paired(lock).finish();
        Phone.back();
        lock.battery = 1;
        LockFixture.close(lock.tap());
        Phone.runServices();   // the app's background service, 8 hours on

        // Idling the main looper eight hours lets the service's delayed work run inside the test;
        // the event and notification are checked only afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8));
        Event[] low = VisibleEventKeeper.singleton(Phone.app()).getEventsByOperation(Operation.LOCAL_LOW_BATTERY);
        assertEquals(1, low.length);
        assertEquals(String_Byte.bytArrayToHex(lock.did), low[0].DID);
        List<Notification> shown = shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification shows that the scan neither repeated nor missed the lock.
        assertEquals(1, shown.size());
        assertEquals("Low battery", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lock name: Garage", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
