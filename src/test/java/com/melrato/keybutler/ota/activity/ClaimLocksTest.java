/*
 * Carol first skips registration and pairs a simulated lock without an account, then registers
 * through the settings screen. Starting the app afterwards claims the lock, which the server then
 * knows by Carol's name for it. Dave then registers, puts the lock into pairing mode and pairs it.
 * Carol's next event poll removes the lock locally and notifies her.
 */
package com.melrato.keybutler.ota.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.storage.Infos;
import nfc.api.general_fun.String_Byte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: registering claims the paired locks; a lock another account pairs again leaves this phone. */
@RunWith(RobolectricTestRunner.class)
public class ClaimLocksTest {
    @Test
    public void registrationClaimsPairedLocksAndReclaimRemovesThem() {
        BackendServer server = OtaFixture.server();
        SimLock lock = new SimLock("12345678");
        String DID = String_Byte.bytArrayToHex(lock.did);
        Phones.use("carol");
        Activity main = OtaFixture.firstRun(Phone.launch(), "Carol", null);
        // pair returns the lock list; backing out of it and following back gives the home screen
        // again.
        OtaFixture.pair(main, lock, "Front door").onBackPressed();
        main = Phone.back();
        main.findViewById(R.id.rightMenuBtn).performClick();
        Activity setting = Phone.follow(main);
        Phone.click(setting, "Register");
        Activity info = Phone.follow(setting);
        ((EditText) info.findViewById(R.id.email)).setText("carol@example.com");
        info.findViewById(R.id.rightMenuBtn).performClick();
        // The code is read after the register screen was confirmed, so it comes from the mail that
        // confirmation sent. start then runs the services that claim the lock.
        main = OtaFixture.start(OtaFixture.validate(Phone.follow(info), OtaFixture.code(server)));
        Infos infos = Infos.singleton(main);
        assertArrayEquals(new String[]{DID}, infos.getAll_OTA_Lock());
        assertEquals("Front door", LockApi.query(infos.getToken(), DID).data.name);
        assertTrue(OtaFixture.notifications().contains("Lock claimed"));

        // Dave sets the lock to pairing and pairs it: a higher rolling number than Carol's
        Phones.use("dave");
        Activity home = OtaFixture.register(server, Phone.launch(), "Dave", "dave@example.com");
        lock.pairingMode = true;
        OtaFixture.pair(home, lock, "Shed");
        Phones.use("carol");
        Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        // An empty name for the DID is how the test sees that the lock left Carol's list.
        assertEquals("", Infos.singleton(Phone.app()).getLockNameByDID(DID));
        assertTrue(OtaFixture.notifications().contains("Lock claimed by another phone"));
        server.stop();
    }
}
