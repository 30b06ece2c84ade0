/*
 * One server takes a sequence of calls whose replies carry the texts and codes the api classes
 * look for. These are repeated registrations, a sync for an unclaimed lock, duplicate client and
 * credential sends, a credential report, and a token outdated by validating on another phone. The
 * second test stops the server before any call, so every endpoint reports a failed connection.
 */
package com.melrato.keybutler.ota.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Json;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the endpoints' replies map to results: the texts searched for, the refusals, and no server at all. */
@RunWith(RobolectricTestRunner.class)
public class ApiResultsTest {
    /**
     * Not claimed when sync first runs, so the server refuses it; claim then gives it to Ann.
     */
    private static final String DID = "04000102030405060708090a0b0c0d0e";

    @Test
    public void repliesMapToResults() {
        BackendServer server = OtaFixture.server();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Result.SUCCESS, RegisterApi.register("ann@example.com", "0a0a"));
        // A second register before validation still counts as success.
        assertEquals(Result.SUCCESS, RegisterApi.register("ann@example.com", "0a0a")); // "TempAccount already exists"
        String ann = OtaFixture.otherPhone(server, "ann@example.com", "0a0a");
        // Once otherPhone has validated Ann, registering again aborts.
        assertEquals(Result.ABORT_ACTION, RegisterApi.register("ann@example.com", "0a0a")); // "Account already exists"
        String bob = OtaFixture.otherPhone(server, "bob@example.com", "0b0b");
        assertEquals(Result.ABORT_ACTION, AdminApi.sync(ann, DID, new String[0]).result); // "No such lock"
        OtaFixture.claim(ann, DID, 1);
        AdminApi.createClient(ann, DID, "bob@example.com");
        // Adding the same client twice still succeeds; the first call's result is not checked.
        assertEquals(Result.SUCCESS, AdminApi.createClient(ann, DID, "bob@example.com")); // "has already been added"
        AdminApi.sendCrendential(ann, DID, "Door", "bob@example.com", new byte[2], "hi", "1", 3, false);
        assertEquals(Result.SUCCESS, AdminApi.sendCrendential(ann, DID, "Door", "bob@example.com", new byte[2], "hi", "1", 3, false)); // 409
        AccessData access = new AccessData();
        access.PrimitiveData = "every day";
        // Bob's second unread event carries the URL the credential report is sent to.
        String otaUrl = EventApi.getAllUnreadEvents(bob, app).data[1].action_url;
        assertEquals(Result.SUCCESS, ClientApi.reportCredentialUpdated(bob, otaUrl, 3, access)); // JSON in the query
        // The access data Bob reports reaches Ann as the message of her first unread event,
        // serialised with Json.toString.
        assertEquals(Json.toString(access), EventApi.getAllUnreadEvents(ann, app).data[0].message);
        OtaFixture.otherPhone(server, "bob@example.com", "0c0c"); // bob validates on another phone
        // The token otherPhone returned for uuid 0b0b is the one now refused.
        assertEquals(Result.BECOME_GHOST, EventApi.getAllUnreadEvents(bob, app).result); // 401 "User inactive or deleted"
        server.stop();
    }

    @Test
    public void noServerIsAConnectionFailure() {
        // Started so the address property and phone setup are in place, then stopped so each call
        // meets a closed address.
        OtaFixture.server().stop();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Result.CONNECTION_FAILED, RegisterApi.register("ann@example.com", "0a0a"));
        assertEquals(Result.CONNECTION_FAILED, RegisterApi.validate("ann@example.com", "0a0a", "1", new byte[1], "", "Ann", "pw").result);
        assertEquals(Result.CONNECTION_FAILED, EventApi.getAllUnreadEvents("t", app).result);
        assertEquals(Result.CONNECTION_FAILED, LockApi.claim("t", DID, new byte[1], new byte[16], "Door", new byte[4]).result);
        assertEquals(Result.CONNECTION_FAILED, AdminApi.sync("t", DID, new String[0]).result);
        assertEquals(Result.CONNECTION_FAILED, AdminApi.createClient("t", DID, "bob@example.com"));
        assertEquals(Result.CONNECTION_FAILED, AdminApi.sendCrendential("t", DID, "Door", "bob@example.com", new byte[2], "hi", "1", 3, true));
    }
}
