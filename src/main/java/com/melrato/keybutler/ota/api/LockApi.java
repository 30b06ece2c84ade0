/*
 * Registers a lock to the admin's account, renames it and reads its details back. claim sends the
 * pairing secrets as hex strings and returns the latest_seq_number found in the 201 reply. The
 * other calls report only the status or parse a 200 body into LockInfo.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

public class LockApi extends Base {
    public static ResultWithData<Integer> claim(String token, String DID, byte[] rollingNumber, byte[] masterKey, String lockName, byte[] pairingTime) {
        Map<String, String> params = new HashMap<>();
        params.put("DID", DID);
        params.put("rolling_number", Bytes.toHexString(rollingNumber));
        params.put("key", Bytes.toHexString(masterKey));
        params.put("name", lockName);
        // All three byte fields are hex-encoded because the map holds only Strings.
        params.put("pairing_time", Bytes.toHexString(pairingTime));

        SimpleHttpResponse res = post("/api/lock_admin/claim/", token, params);

        // A non-201 reply whose text rejects the key or the rolling number becomes ABORT_ACTION
        // rather than a generic failure, so the caller can stop instead of retrying.
        Result result = dumpResult(res, 201);
        if (result == Result.SUCCESS) {
            JsonObject jObj = Json.toJsonObject(res.data);
            int seqNumber = jObj.get("latest_seq_number").getAsInt();
            return new ResultWithData<>(result, seqNumber);
        }else if (res != null  &&  (res.data.contains("Not valid key")  ||  res.data.contains("Not valid rolling number")))
            return new ResultWithData<Integer>(Result.ABORT_ACTION, null);
        else
            return new ResultWithData<>(result, null);
    }

    public static Result update(String token, String DID, String lockName) {
        Map<String, String> params = new HashMap<>();
        params.put("DID", DID);
        params.put("name", lockName);

        SimpleHttpResponse res = post("/api/lock_admin/update/", token, params);
        // Renaming posts to the update endpoint and expects 200, unlike claim, which expects 201.
        return dumpResult(res, 200);
    }

    public static ResultWithData<LockInfo> query(String token, String DID) {
        String api = "/api/lock_admin/query/";

        // The lock is picked by the DID query parameter, and a 200 reply is parsed into LockInfo.
        api += "?DID=" + DID;

        SimpleHttpResponse res = get(api, token);

        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            LockInfo lockInfo = Json.toObject(res.data, LockInfo.class);
            return new ResultWithData<>(result, lockInfo);
        }else
            return new ResultWithData<>(result, null);
    }

}
