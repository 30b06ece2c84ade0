/*
 * Shared navigation for the key-giving tests. home pairs a simulated lock and returns to the home
 * screen, and open follows a home tile to the screen that gives a key. oneTime then sets that
 * screen's access right through the access editor. The calls go in that order, because open needs
 * the activity that home returns and oneTime needs the screen that open returns.
 */
package nfc.api;

import android.app.Activity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;

/** The steps the key-giving tests (IPA, phone to phone) share. */
final class KeyFixture {
    private KeyFixture() {}

    /**
     * The access-right bytes the tests expect once One time is chosen; the phone-to-phone tests
     * compare key packages and lock records against it byte for byte.
     */
    static final byte[] ONE_TIME = {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0x19, 0, 0};

    /** Alice pairs the lock as "Garage" and goes back home. */
    static Activity home(SimLock lock) {
        LockFixture.paired(lock).onBackPressed();
        return Phone.back();
    }

    /** From home: the tile, then (if shown) the lock list's "Garage": the screen that gives a key. */
    static Activity open(Activity home, String tile) {
        Phone.click(home, tile);
        Activity next = Phone.follow(home);
        // Only the phone-to-phone tile passes through a lock list first; any other tile lands on
        // the key screen directly, so that next activity is returned as is.
        if (!tile.equals("Phone to phone"))
            return next;
        Phone.click(next, "Garage");
        return Phone.follow(next);
    }

    /** On a key-giving screen the user sets the access right to one time. */
    static void oneTime(Activity screen) {
        Phone.click(screen, "All time");
        Activity access = Phone.follow(screen);
        Phone.click(access, "One time");
        // Saving through the editor's right menu button and then going back leaves the key-giving
        // screen on top again for the caller.
        access.findViewById(R.id.rightMenuBtn).performClick();
        Phone.back();
    }
}
