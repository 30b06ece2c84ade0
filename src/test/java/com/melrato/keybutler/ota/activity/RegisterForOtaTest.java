/*
 * Alice gives an e-mail on first run but postpones validation. She later reaches the validation
 * screen again from settings, asks for the code again and changes her address, and each step mails
 * a new code. A wrong code keeps her on the screen with an error. The newest code then completes
 * registration with a token that works against the server.
 */
package com.melrato.keybutler.ota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.io.SharedPref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: register for online keys with the mailed code; later, resend, change e-mail, wrong code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterForOtaTest {
    @Test
    public void newUserRegistersWithTheMailedCode() {
        BackendServer server = OtaFixture.server();
        Activity validate = OtaFixture.firstRun(Phone.launch(), "Alice", "alice@old.example");
        // "Later" leaves registration pending and returns home.
        Phone.click(validate, "Later");
        Activity main = Phone.follow(validate);
        assertTrue(main instanceof MainActivity);

        main.findViewById(R.id.rightMenuBtn).performClick();
        Activity setting = Phone.follow(main);
        Phone.click(setting, "Register");
        validate = Phone.follow(setting);
        Phone.click(validate, "Resend the code");
        assertEquals("A new validation code was sent.", ShadowToast.getTextOfLatestToast());
        // One mail from first run and one from the resend.
        assertEquals(2, server.outbox.size());

        Phone.click(validate, "Change e-mail address");
        Activity change = Phone.follow(validate);
        ((EditText) change.findViewById(R.id.email)).setText("alice@example.com");
        change.findViewById(R.id.rightMenuBtn).performClick();
        validate = Phone.back();
        assertTrue(Phone.screen(validate).contains("alice@example.com"));
        // The third mail, index 2, goes to the new address, so code(server) below reads the code
        // mailed there.
        assertTrue(server.outbox.get(2).startsWith("mail to alice@example.com"));

        OtaFixture.validate(validate, "wrong");
        assertTrue(Phone.screen(validate).contains("Validation code is not correct."));
        // The wrong code did not move on, so the same validate screen takes the right one.
        Activity complete = OtaFixture.validate(validate, OtaFixture.code(server));
        assertTrue(complete instanceof RegisterCompleteActivity);
        Infos infos = Infos.singleton(complete);
        assertTrue(infos.isRegistered());
        assertEquals("alice@example.com", infos.getEmail());
        // The token Infos returns differs from the text stored under the TOKEN preference key.
        assertNotEquals(infos.getToken(), SharedPref.readString(complete, "TOKEN"));
        assertEquals(Result.SUCCESS, EventApi.getAllUnreadEvents(infos.getToken(), complete).result);
        server.stop();
    }
}
