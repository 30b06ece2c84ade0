/*
 * Covers the client side of a shared lock: fetching an assigned credential and reporting back the
 * outcome of add, update, delete and confirm steps. Most calls take a full URL handed out by the
 * server and go through getByAbsolutePath, so they follow the host in that URL rather than
 * getDomain; only reportAddClientResult builds a relative path. Every report is a GET with its
 * parameters in the query string, and 200 is the only success.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

public class ClientApi extends Base {
    public static ResultWithData<Credential> getCredential(String token, String assignedUrl) {
        SimpleHttpResponse res = getByAbsolutePath(assignedUrl, token);

        Result result = dumpResult(res, 200);

        if (result == Result.SUCCESS) {
            Credential c = Json.toObject(res.data, Credential.class);
            return new ResultWithData<>(result, c);
        }else
            return new ResultWithData<>(result, null);
    }

    public static Result reportAddClientResult(String token, int clientId, int seqNumber, boolean accept) {
        String api = "/api/client/" + clientId + "/";
        api += accept ? "set_active/" : "set_inactive/";
        api += "?seq_number=" + seqNumber;
        // Only a rejection adds an operation flag; clientId 7, seqNumber 3 and accept false give
        // /api/client/7/set_inactive/?seq_number=3&operation= followed by ADD_CLIENT_REJECTED's
        // string form.
        api += accept ? "" : ("&operation=" + Operation.ADD_CLIENT_REJECTED);

        SimpleHttpResponse res = get(api, token);
        return dumpResult(res, 200);
    }

    public static Result reportCredentialUpdated(String token, String commonUrl, int seqNumber, AccessData accessData) {
        // commonUrl is joined directly, so it has to end with a slash for set_received/ to become
        // its own path segment.
        String api = commonUrl + "set_received/";
        api += "?seq_number=" + seqNumber;
        // The access data is turned into JSON and then URL-encoded so that its quotes, braces and
        // spaces survive in the query.
        api += "&access_right=" + encodeToUrl(Json.toString(accessData));

        SimpleHttpResponse res = getByAbsolutePath(api, token);
        return dumpResult(res, 200);
    }

    public static Result reportClientDeleted(String token, String commonUrl, int seqNumber) {
        String api = commonUrl;
        api += "?seq_number=" + seqNumber;
        api += "&operation=" + Operation.DELETE_CLIENT_RECEIVED;

        SimpleHttpResponse res = getByAbsolutePath(api, token);
        return dumpResult(res, 200);
    }

    public static Result reportConfirmClientResult(String token, String commonUrl, int seqNumber, TriBoolean result, String rollNumber_v1, String rollNumber_v2) {
        String api = commonUrl;
        api += "?seq_number=" + seqNumber;
        api += "&result=" + result;
        // Null roll numbers are left out of the query rather than sent empty.
        if (rollNumber_v1 != null)
            api += "&roll_number=" + rollNumber_v1;
        if (rollNumber_v2 != null)
            api += "&roll_number_v2=" + rollNumber_v2;

        SimpleHttpResponse res = getByAbsolutePath(api, token);
        return dumpResult(res, 200);
    }
}
