/*
 * Shared plumbing for every API class: it picks the backend host, joins it with a relative path,
 * serialises parameter maps to JSON and hands them to the Https helpers. dumpResult maps each
 * reply's status to a Result. Subclasses call these package-level methods and read
 * SimpleHttpResponse.data themselves only when the result is SUCCESS.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Base {
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Switches getDomain between the production host and the plain-HTTP host; when false, it also
     * makes getByAbsolutePath downgrade https links.
     */
    public static boolean isProduction = true;

    static String getDomain() {
        // A setting points the app at another backend (e.g. a local one) before the fixed addresses.
        String domain = System.getProperty("keybutler.backend");
        if (domain != null)
            return domain;
        return isProduction ? "https://api.vendor-cloud.example" : "http://203.0.113.10";
    }

    static SimpleHttpResponse get(String api) {
        return get(api, null);
    }
    static SimpleHttpResponse get(String api, String token) {
        // The fixed hosts have no trailing slash, so api is expected to start with one.
        String url = getDomain() + api;
        return Https.get(url, token);
    }
    static SimpleHttpResponse getByAbsolutePath(String path, String token) {
        if (!isProduction)
            path = path.replace("https", "http");

        return Https.get(path, token);
    }

    static SimpleHttpResponse post(String api, Map<String, ? extends Object> param) {
        return post(api, null, param);
    }
    static SimpleHttpResponse post(String api, String token, Map<String, ? extends Object> param) {
        String url = getDomain() + api;
        String json = Json.toString(param);
        return Https.post(url, token, json);
    }
    static SimpleHttpResponse post(String api, String token, String json) {
        String url = getDomain() + api;
        return Https.post(url, token, json);
    }

    static SimpleHttpResponse delete(String api, String token) {
        String url = getDomain() + api;
        return Https.delete(url, token);
    }

    static SimpleHttpResponse put(String api, String token, Map<String, ? extends Object> param) {
        String url = getDomain() + api;
        String json = Json.toString(param);
        return Https.put(url, token, json);
    }

    static SimpleHttpResponse patch(String api, String token, Map<String, ? extends Object> param) {
        String url = getDomain() + api;
        String json = Json.toString(param);
        return Https.postWhileOverridingPatch(url, token, json);
    }

    static Result dumpResult(SimpleHttpResponse res, int expectedStatusCode) {
        if (res == null) {
            return Result.CONNECTION_FAILED;
        }
        // Only the expected code counts as success and only 500 is SERVER_CRASHED; a 200 where 201
        // is expected, or a 404, is reported as CONNECTION_FAILED.
        if (res.statusCode == expectedStatusCode)
            return Result.SUCCESS;
        else if (res.statusCode == 500)
            return Result.SERVER_CRASHED;
        else
            return Result.CONNECTION_FAILED;
    }

    static String dumpStringData(SimpleHttpResponse res, String key) {
        // A null response, a body that is not an object and a missing key all end in the catch, so
        // in each case the caller gets null.
        try {
            JsonObject jObj = Json.toJsonObject(res.data);
            return jObj.get(key).getAsString();
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String encodeToUrl(String str) {
        try {
            str = URLEncoder.encode(str, "ISO-8859-1");
            // URLEncoder writes spaces as "+", while a literal plus has already been escaped to
            // %2B, so only spaces change here; "a b" becomes "a%20b".
            str = str.replace("+", "%20");
            return str;
        }catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Should not happen.");
        }
    }
}
