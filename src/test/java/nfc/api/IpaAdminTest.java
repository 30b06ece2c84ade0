/*
 * Opens "Add user" on a paired lock's home screen, sets the access right to one time, and taps the
 * lock. After two seconds of main-looper time the IPAPair screen is in front, the lock is armed,
 * and step 2 is shown in the content text colour while step 1 is not.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import com.melrato.keybutler.IPAPair;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job (IPA, admin side): home, add user, the access right, a tap: the lock takes a new phone, step 2 shows. */
@RunWith(RobolectricTestRunner.class)
public class IpaAdminTest {
    @Test
    public void tapSetsTheLockToTakeANewPhone() {
        SimLock lock = new SimLock("12345678");
        Activity ipa = KeyFixture.open(KeyFixture.home(lock), "Add user");
        KeyFixture.oneTime(ipa);
        assertTrue(Phone.screen(ipa).contains("TextView: Access right\nTextView: One time\n"));
        lock.tap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the screen looks each second
        // Phone.back returns the activity now in front, which must be the IPAPair screen.
        assertTrue(Phone.back() instanceof IPAPair);
        assertTrue(lock.armed);
        // The colour marks the active step, so step 2 must have it and step 1 must not.
        int on = ipa.getResources().getColor(R.color.table_content_text_color);
        assertEquals(on, ((TextView) ipa.findViewById(R.id.ipa_step2)).getCurrentTextColor());
        assertTrue(on != ((TextView) ipa.findViewById(R.id.ipa_step1)).getCurrentTextColor());
        assertEquals("Garage", LockFixture.value("select DeviceNM from tbDeviceList"));   // the lock keeps its name
    }
}
