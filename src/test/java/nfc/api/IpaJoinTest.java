/*
 * Alice arms the lock through "Add user" and a tap. Bob's phone then taps it, is enrolled as phone
 * index 1, stores the lock, and can open it with the right the lock gave. Carol's phone is refused
 * three times: once the lock is no longer armed, once it holds 16 phones, and once another phone
 * is joining. The conditions are set one after another, so each refusal message belongs to the
 * condition added just before it.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralroRio.nfc.AppStartTest;

/** Job (IPA, new phone): Bob's phone taps the armed lock and gets a key; an unarmed lock, a full one and one busy with another phone refuse Carol's. */
@RunWith(RobolectricTestRunner.class)
public class IpaJoinTest {
    private static String carolTaps(SimLock lock) {
        return Phone.screen(lock.tap());
    }

    @Test
    public void newPhoneJoinsAnArmedLock() {
        SimLock lock = new SimLock("12345678");
        // Phones.use switches which phone the following steps act as.
        Phones.use("alice");
        KeyFixture.open(KeyFixture.home(lock), "Add user");
        lock.tap();

        Phones.use("bob");
        Activity home = AppStartTest.firstStartAs("Bob");
        String screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("TextView: Garage\nTextView: \nThis phone has been added to the lock.\n"));
        assertEquals("Bob", lock.phones.get(1).name);
        // The three columns come back joined by "|".
        assertEquals("01|1|Garage", LockFixture.value("select SN_Str, HideLock, DeviceNM from tbDeviceList"));
        LockFixture.close(lock.tap());   // and it opens
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Garage");
        screen = Phone.screen(Phone.follow(list));
        assertTrue(screen, screen.contains("TextView: Access right\nMyTextView: Any time, every day\n"));   // as the lock gave it

        Phones.use("carol");
        AppStartTest.firstStartAs("Carol");
        assertTrue(carolTaps(lock).contains("You have no access to this lock at this time."));   // not armed any more
        lock.armed = true;
        // The lock is re-armed, then filled with guests up to 16 phones, so a full lock is the
        // only remaining reason to refuse.
        while (lock.phones.size() < 16)
            lock.enrol("Guest");
        assertTrue(carolTaps(lock).contains("The lock does not take a new phone now."));
        // A phone is left in the middle of joining while the lock is full and armed, and this
        // gives a different refusal message.
        lock.joining("Dan");
        assertTrue(carolTaps(lock).contains("Another phone is being added at the same time."));
        // Carol's phone has no lock id stored after all three refusals.
        assertEquals("", LockFixture.value("select DID_Str from tbDeviceList"));
    }
}
