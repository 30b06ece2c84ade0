/*
 * Creates an account for the phone's own fid, key and password directly through RegisterApi, then
 * runs the first-run screen with a different e-mail. The test checks that the app recognises the
 * existing account, keeps its e-mail, sends no further mail and ends with a working token.
 */
package com.melrato.keybutler.ota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.api.RegisterApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a phone whose identity already has an account gets it back instead of a new one. */
@RunWith(RobolectricTestRunner.class)
public class AlreadyRegisteredTest {
    @Test
    public void registeredPhoneIsRecognisedAndGetsItsToken() {
        BackendServer server = OtaFixture.server();
        Activity info = Phone.launch();
        Infos infos = Infos.singleton(info);
        // the phone registered bob@example.com once, then lost its settings
        RegisterApi.register("bob@example.com", infos.getFid());
        // Uses the same fid, public key and password that Infos holds, so the account matches what
        // the app presents; the push argument is left empty.
        RegisterApi.validate("bob@example.com", infos.getFid(), OtaFixture.code(server), infos.getPublicKey(), "", "Bob", infos.getPassword());

        Activity screen = OtaFixture.firstRun(info, "Bob", "bob@new.example");
        assertTrue(Phone.screen(screen).contains("This phone is already registered with the e-mail:\nbob@example.com"));
        Phone.click(screen, "Confirm");
        Activity complete = Phone.follow(screen);
        assertTrue(complete instanceof RegisterCompleteActivity);
        // Only the mail from the direct register call is in the outbox, so confirming the
        // recognised account mailed no new code.
        assertEquals(1, server.outbox.size());
        assertTrue(infos.isRegistered());
        assertEquals("bob@example.com", infos.getEmail());
        assertEquals(Result.SUCCESS, EventApi.getAllUnreadEvents(infos.getToken(), info).result);
        server.stop();
    }
}
