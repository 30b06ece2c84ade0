package com.melrato.keybutler.ota.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.storage.Infos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: registering claims the paired locks; a lock another account reclaims leaves this phone. */
@RunWith(RobolectricTestRunner.class)
public class ClaimLocksTest {
    private static final String DID = "04000102030405060708090a0b0c0d0e";

    @Test
    public void registrationClaimsPairedLocksAndReclaimRemovesThem() {
        BackendServer server = OtaFixture.server();
        Activity main = OtaFixture.firstRun(Phone.launch(), "Carol", null);
        OtaFixture.pairedLock(DID, "Front door", 5);
        main.findViewById(R.id.rightMenuBtn).performClick();
        Activity setting = Phone.follow(main);
        Phone.click(setting, "Register");
        Activity info = Phone.follow(setting);
        ((EditText) info.findViewById(R.id.email)).setText("carol@example.com");
        info.findViewById(R.id.rightMenuBtn).performClick();
        main = OtaFixture.start(OtaFixture.validate(Phone.follow(info), OtaFixture.code(server)));
        Infos infos = Infos.singleton(main);
        assertArrayEquals(new String[]{DID}, infos.getAll_OTA_Lock());
        assertEquals("Front door", LockApi.query(infos.getToken(), DID).data.name);
        assertTrue(OtaFixture.notifications().contains("Lock claimed"));

        String dave = OtaFixture.otherPhone(server, "dave@example.com", "0badcafe0badcafe");
        OtaFixture.claim(dave, DID, 6);
        OtaFixture.alarm("EVENT_POLLING", null);
        assertEquals("", infos.getLockNameByDID(DID));
        assertTrue(OtaFixture.notifications().contains("Lock claimed by another phone"));
        server.stop();
    }
}
