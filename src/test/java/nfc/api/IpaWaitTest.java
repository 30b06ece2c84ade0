/*
 * Drives the add-user screen into the one-time access editor and back. It then clears the app's
 * shared wait state and advances the main looper, expecting the screen to finish on its own once
 * nothing waits for a tap.
 */
package nfc.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.host.SimLock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job (IPA, admin side): once the wait for a tap is over, the screen closes, also after the access editor. */
@RunWith(RobolectricTestRunner.class)
public class IpaWaitTest {
    @Test
    public void theScreenClosesWhenTheWaitEndsAfterTheAccessEditor() {
        Activity ipa = KeyFixture.open(KeyFixture.home(new SimLock("12345678")), "Add user");
        KeyFixture.oneTime(ipa);
        MyApp.NowState = "";   // no longer waiting for a tap
        // Two seconds of simulated main-looper time let delayed main-thread work run before the
        // check; without idling, isFinishing would still be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ipa.isFinishing());
    }
}
