/*
 * Registers Gina, validates the same e-mail from another phone, and runs a single event poll. That
 * poll must clear both the registration and the e-mail on this phone, and the next launch must
 * show "Account moved".
 */
package com.melrato.keybutler.ota.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.storage.Infos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the e-mail is validated on another phone; this phone's next poll turns it into a ghost. */
@RunWith(RobolectricTestRunner.class)
public class GhostTest {
    @Test
    public void accountTakenByAnotherPhoneMakesThisOneRegisterAgain() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.register(server, Phone.launch(), "Gina", "gina@example.com");
        OtaFixture.otherPhone(server, "gina@example.com", "feedfacefeedface");
        // Only this poll tells the phone about the move; before it, the phone still counts as
        // registered.
        OtaFixture.alarm("EVENT_POLLING", null);
        Infos infos = Infos.singleton(main);
        assertFalse(infos.isRegistered());
        assertFalse(infos.hasEmail());
        Activity again = Phone.launch();
        assertTrue(Phone.screen(again).contains("Account moved"));
        server.stop();
    }
}
