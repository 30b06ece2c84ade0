/*
 * Looks up public account details and updates the caller's own account on the backend. Each method
 * builds a parameter map, posts it through Base's helpers and maps the HTTP status to a Result
 * with dumpResult. Both lookups post to the same search endpoint, one keyed by a single email and
 * one by a list of uuids. On success they copy each returned account's uuid, hex-decoded public
 * key and app username into AccountPublicInfo. The private Response and Account classes only give
 * the uuid search's JSON a shape to be read into.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountApi extends Base {
    public static ResultWithData<AccountPublicInfo> getPublicInfo(String email) {
        Map<String, List<String>> params = new HashMap<>();
        List<String> emails = new ArrayList<>();
        emails.add(email);
        // The server takes a list even for one address, so the email is wrapped in a one-element
        // list under "emails".
        params.put("emails", emails);

        SimpleHttpResponse res = post("/api/account/search/",  params);
        Result result = dumpResult(res, 200);


        AccountPublicInfo apInfo = null;
        if (result == Result.SUCCESS) {
            JsonArray accounts = Json.toJsonObject(res.data).get("accounts").getAsJsonArray();

            // Anything other than exactly one match, whether zero or several, is reported as
            // REQUEST_DATA_INVALID with null data, even though the HTTP call itself succeeded.
            if (accounts == null  ||  accounts.size() != 1)
                result = Result.REQUEST_DATA_INVALID;
            else {
                JsonObject account = accounts.get(0).getAsJsonObject();

                apInfo = new AccountPublicInfo();
                // The email is not read from the reply; the caller's argument is kept as is.
                apInfo.email = email;
                apInfo.FID = account.get("uuid").getAsString();
                apInfo.publicKey = Bytes.toByteArray(account.get("public_key").getAsString());
                apInfo.username = account.get("app_username").getAsString();
            }
        }

        return new ResultWithData<>(result, apInfo);
    }

    public static ResultWithData<AccountPublicInfo[]> getPublicInfoByFIDs(String[] UIDs) {
        Map<String, List<String>> params = new HashMap<>();
        // Accounts come back in the reply's order, and their count is not compared with UIDs, so
        // the returned array may be shorter or longer than the input.
        List<String> uuids = Arrays.asList(UIDs);
        params.put("uuids", uuids);

        SimpleHttpResponse res = post("/api/account/search/",  params);
        Result result = dumpResult(res, 200);

        AccountPublicInfo[] apInfos = null;
        if (result == Result.SUCCESS) {
            Response response = Json.toObject(res.data, Response.class);

            List<AccountPublicInfo> infos = new ArrayList<>();
            for (Account acc : response.accounts) {
                AccountPublicInfo info = new AccountPublicInfo();
                info.email = acc.email;
                info.FID = acc.uuid;
                info.publicKey = Bytes.toByteArray(acc.public_key);
                info.username = acc.app_username;

                infos.add(info);
            }

            apInfos = infos.toArray(new AccountPublicInfo[0]);
        }

        return new ResultWithData<>(result, apInfos);
    }

    public static Result update(String token, String GCM_RegId, String appUserName) {
        Map<String, String> params = new HashMap<>();
        params.put("gcm_reg_id", GCM_RegId);
        params.put("app_username", appUserName);

        SimpleHttpResponse res = post("/api/account/update/", token, params);
        return dumpResult(res, 200);
    }
    public static Result confirmGhost(String emailAddr, String uuid, String bytes) {
        Map<String, String> params = new HashMap<>();
        params.put("email", emailAddr);
        params.put("uuid", uuid);
        params.put("password", bytes);

        SimpleHttpResponse res = post("/api/account/confirm_ghost/", params);
        // This call counts only 204 No Content as success, and its "password" field is filled from
        // the bytes argument.
        return dumpResult(res, 204);
    }

    // only used to read the search response through Json.toObject
    private static class Response {
        Account[] accounts;
    }

    private static class Account {
        String email;
        String uuid;
        String public_key;
        String app_username;
    }
}
