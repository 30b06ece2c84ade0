/*
 * Carries the administrator's side of lock sharing: adding a client to a lock, sending it an
 * encrypted credential, confirming, listing, syncing and deactivating clients. Each method builds
 * a token-authenticated request through Base and turns the response into a Result, parsing a JSON
 * body into model objects only on success. Several calls read the reply text so that a duplicate
 * counts as success or so that the action stops, which lets the same step be repeated without
 * failing.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

public class AdminApi extends Base {
    public static Result createClient(String token, String lockDID, String memberEmail) {
        Map<String, String> params = new HashMap<>();
        params.put("DID", lockDID);
        params.put("account", memberEmail);

        SimpleHttpResponse res = post("/api/client/", token, params);
        // Besides 201 Created, a 200 whose body says the member has already been added is also
        // success, so adding the same member twice is harmless.
        if (res != null  &&  res.statusCode == 201) {
            return Result.SUCCESS;
        }else if (res != null  &&  res.statusCode == 200  &&  res.data != null  &&  res.data.contains("has already been added")) {
            return Result.SUCCESS;
        }else {
            return Result.CONNECTION_FAILED; // it may not be connection fail.
        }
    }

    public static Result sendCrendential(String token, String lockDID, String lockName, String clientEmail,
                                         byte[] encryptedData, String message,
                                         String version, int seqNumber, boolean brandNew) {
        Map<String, String> params = new HashMap<>();
        params.put("DID", lockDID);
        params.put("client_email", clientEmail);
        // The encrypted bytes go over as a hex string and the sequence number as its decimal text,
        // because every value in this map is a String.
        params.put("ENC_DATA", Bytes.toHexString(encryptedData));
        params.put("message", message);
        params.put("version", version);
        params.put("lock_name", lockName);
        params.put("seq_number", seqNumber + "");
        if (brandNew)
            params.put("operation", Operation.FIRST_CREDENTIAL.name());
        else
            params.put("operation", Operation.UPDATE_CREDENTIAL.name());

        SimpleHttpResponse res = post("/api/ota/", token, params);
        // A 409 reporting that the OTA already exists means the credential was sent before, so it
        // counts as success; every other reply must be 201.
        if (res != null  &&  res.statusCode == 409  &&  res.data != null  &&  res.data.contains("OTA already exists")) {
            return Result.SUCCESS;
        }else
            return dumpResult(res, 201);
    }

    public static Result deleteClient(String token, String id, int seqNumber) {
        // Deactivation is a GET on the client's alert_inactive action, with the sequence number in
        // the query string.
        String api = "/api/client/" + id + "/alert_inactive/" + "?seq_number=" + seqNumber;
        SimpleHttpResponse res = get(api, token);
        return dumpResult(res, 200);
    }

    public static ResultWithData<Client[]> getAllClients(String token) {
        String api = "/api/client/";
        SimpleHttpResponse res = get(api, token);

        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            Client[] clients = Json.toObject(res.data, Client[].class);
            return new ResultWithData<>(result, clients);
        }else
            return new ResultWithData<>(result, null);
    }

    public static ResultWithData<Client[]> getClientsByLock(String token, String lockDID) {
        // lockDID may contain special characters
        lockDID = encodeToUrl(lockDID);

        // encodeToUrl turns spaces into %20 and other reserved characters into %XX escapes, so a
        // DID such as "a b" is sent as lock__DID=a%20b.
        String api = "/api/client/" + "?lock__DID=" + lockDID;
        SimpleHttpResponse res = get(api, token);

        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            Client[] clients = Json.toObject(res.data, Client[].class);
            return new ResultWithData<>(result, clients);
        }else
            return new ResultWithData<>(result, null);
    }

    public static ResultWithData<ClientSyncingResult> sync(String token, String lockDID, String[] clietnFIDs) {
        JsonObject jObj = new JsonObject();
        JsonArray jArray = new JsonArray();
        // A null array is sent as an empty "uuids" list rather than being left out.
        if (clietnFIDs != null) {
            for (String clientFID : clietnFIDs) {
                JsonPrimitive jPrim = new JsonPrimitive(clientFID);
                jArray.add(jPrim);
            }
        }
        jObj.addProperty("DID", lockDID);
        jObj.add("uuids", jArray);

        // The body is built as a JsonObject and passed as raw text, using the post overload that
        // skips map serialisation, e.g. {"DID":"L1","uuids":["a","b"]}.
        SimpleHttpResponse res = post("/api/client/sync/", token, jObj.toString());
        // A 403 naming no such lock yields ABORT_ACTION with null data, so the caller can stop
        // instead of retrying.
        if (res != null  &&  res.statusCode == 403  &&  res.data.contains("No such lock")) {
            return new ResultWithData<>(Result.ABORT_ACTION, null);
        }else {
            Result result = dumpResult(res, 200);
            if (result == Result.SUCCESS) {
                ClientSyncingResult clientSyncingResult = Json.toObject(res.data, ClientSyncingResult.class);
                return new ResultWithData<>(result, clientSyncingResult);
            }else
                return new ResultWithData<>(result, null);
        }
    }

    public static Result confirmClient(String token, int clientId, int seqNumber, String rollNumber_v1, String rollNumber_v2) {
        // For clientId 5, seqNumber 2 and roll numbers r1 and r2, this builds
        // /api/client/5/confirm_client/?seq_number=2&roll_number=r1&roll_number_v2=r2.
        String api = "/api/client/" + clientId + "/" + "confirm_client/";
        api += "?seq_number=" + seqNumber;
        api += "&roll_number=" + rollNumber_v1;
        api += "&roll_number_v2=" + rollNumber_v2;

        SimpleHttpResponse res = get(api, token);
        return dumpResult(res, 200);
    }
}
