/*
 * Starts the app with Bluetooth reported as unsupported and checks that the first start still
 * lands on MainActivity. With a lock seeded, tapping the phone-to-phone tile on home leads back to
 * MainActivity instead of a transfer screen.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import ralroRio.nfc.AppStartTest;

/** The start on a phone without Bluetooth: it asks for a name and goes home; the phone-to-phone tile opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class NoBluetoothStartTest {
    @Test
    public void aPhoneWithoutBluetoothStartsAndGoesHome() {
        // Robolectric's Bluetooth shadow reports that the device has no adapter, before the app
        // starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(AppStartTest.firstStartAs("Alice") instanceof MainActivity);
        Seed.adminLock("Front", Seed.did(0x0400, 1), "melrato/odin/000/05/05/01", System.currentTimeMillis());   // takes phones
        Activity home = Phone.launch();
        Phone.click(home, "Phone to phone");
        // Following the tile yields MainActivity, so no other screen was opened.
        assertTrue(Phone.follow(home) instanceof MainActivity);
    }
}
