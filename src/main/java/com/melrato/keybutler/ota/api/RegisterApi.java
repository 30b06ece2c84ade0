/*
 * Wraps the account endpoints for registration, validation, resending a code, checking an existing
 * account and fetching a session token, using the inherited post, get, dumpResult and
 * dumpStringData helpers. Each call maps the HTTP status and body text onto a Result. Calls that
 * return data wrap it in ResultWithData, with null data whenever the result is not SUCCESS. The
 * GCM registration id is obtained separately from Google Cloud Messaging.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterApi extends Base {

	/**
	 * Registration is treated as done on status 201 or when the body reports an existing temporary
	 * account, so repeating it is harmless. The temporary-account test must come first:
	 * "TempAccount already exists" also contains "Account already exists" and would otherwise map
	 * to ABORT_ACTION.
	 */
	public static Result register(String email, String FID) {
		Map<String, String> postParams = new HashMap<>();
		postParams.put("email", email);
		postParams.put("uuid", FID);
		// The country code of the default locale is sent, such as "US", not the language code. It
		// may be empty when the locale has no country.
		postParams.put("lang", Locale.getDefault().getCountry());
		Https.SimpleHttpResponse r = post("/api/account/register/", postParams);
		// A null response means no HTTP reply arrived at all.
		if (r == null) return Result.CONNECTION_FAILED;
		return (r.statusCode == 201) ? Result.SUCCESS
				: r.data.contains("TempAccount already exists") ? Result.SUCCESS
				: r.data.contains("Account already exists") ? Result.ABORT_ACTION
				: Result.CONNECTION_FAILED;
	}

	public static ResultWithData<String> validate(String email, String FID, String code,
	     byte[] publicKey, String gcmRegId, String appUserName, String oTAPassword) {
		
		Map<String, String> postParams = new HashMap<>();
		postParams.put("email", email);
		postParams.put("uuid", FID);
		postParams.put("code", code);

		postParams.put("password", oTAPassword);
		// The raw key bytes are sent as a hex string.
		postParams.put("public_key", Bytes.toHexString(publicKey));
		postParams.put("gcm_reg_id", gcmRegId);
		postParams.put("app_username", appUserName);

		Https.SimpleHttpResponse r = post("/api/account/validate/", postParams);
		if (r == null) return new ResultWithData<>(Result.CONNECTION_FAILED, null);
		Result result;
		String OTAUsername = null;
		// Only a 201 reply carries a JSON body whose "username" field becomes the returned data.
		if (r.statusCode == 201) {
			JsonObject out = Json.toJsonObject(r.data);
			result = Result.SUCCESS;
			OTAUsername = out.get("username").getAsString();
		} else {
			// A wrong code gives REQUEST_DATA_INVALID, and any other unrecognised failure falls
			// through to CONNECTION_FAILED.
			result = r.data.contains("Validation not correct") 
					? Result.REQUEST_DATA_INVALID
					: r.data.contains("Account already exists") ? Result.ABORT_ACTION
							: Result.CONNECTION_FAILED;
		}
		return new ResultWithData<>(result, OTAUsername);
	}

	public static Result resendValidationCode(String email, String FID) {
		Map<String, String> postParams = new HashMap<>();
		postParams.put("email", email);
		postParams.put("uuid", FID);
		postParams.put("lang", Locale.getDefault().getCountry());
		Https.SimpleHttpResponse r = post("/api/account/validate/send/", postParams);
		// Success here is status 204, a reply with no body.
		return dumpResult(r, 204);
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public static class ExistenceData {
		public String OTAUsername, email;
	}

	public static ResultWithData<ExistenceData> checkExistence(String FID, String password, String gcmRegId) {
		String url = "/api/account/check_existence/";
		// Each value is Uri.encode'd so characters such as '&' or spaces cannot split or corrupt
		// the hand-built query string.
		url += "?uuid="+Uri.encode(FID);
		url += "&password="+Uri.encode(password);
		url += "&gcm_reg_id="+Uri.encode(gcmRegId);

		Https.SimpleHttpResponse r = get(url);
		Result result = dumpResult(r, 200);
		if (result == Result.SUCCESS) {
			ExistenceData data = new ExistenceData();
			data.OTAUsername = dumpStringData(r, "username");
			data.email = dumpStringData(r, "email");
			return new ResultWithData<>(result, data);
		} else {
			// A 403 reply is reported as REQUEST_DATA_INVALID. The r != null test stops a missing
			// response from throwing when its status is read.
			return (r != null && r.statusCode == 403)
					? new ResultWithData<ExistenceData>(Result.REQUEST_DATA_INVALID, null)
                    : new ResultWithData<ExistenceData>(result, null);
		}
	}

	/**********************************************************
	 * Session Token
	 **********************************************************/

	public static ResultWithData<String> getToken(String userName, String FID, String passWord) {
		Map<String, String> postParams = new HashMap<>();
		postParams.put("username", userName);
		postParams.put("password", passWord);
		Https.SimpleHttpResponse r = post("/api/api-token-auth/", postParams);
		Result result = dumpResult(r, 200);
		if (result == Result.SUCCESS) {
			// The token is read from the "token" field only after a 200 reply.
			String token = dumpStringData(r, "token");
			return new ResultWithData<>(result, token);
		} else {
			return new ResultWithData<>(result, null);
		}
	}

	/**
	 * GCM Registration ID
	 */
	public static ResultWithData<String> getGcmRegistrationId(Context context) {
		// gcm.register is a blocking network call. A null or empty id and an IOException both end
		// in CONNECTION_FAILED.
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
			if (registrationId != null && ! registrationId.isEmpty()) {
				return new ResultWithData<>(Result.SUCCESS, registrationId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ResultWithData<>(Result.CONNECTION_FAILED, null);
	}
}
