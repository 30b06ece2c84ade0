/*
 * Uploads lock event logs and reads them back. createLog posts one log record as string fields and
 * expects 201, while the readers expect 200. getAllLogs and getLogsAfterSomeDate report only the
 * status and leave the body unread. The by-id and by-path readers parse the body into Log.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogApi extends Base {

    public static Result createLog(String token, String DID, String eventId, String eventCode, String timestamp, String serialNumber, String version, String battery_status, String admin_fid) {
        Map<String, String> params = new HashMap<>();
        params.put("version", version);
        params.put("DID", DID);
        // The keys are the server's field names, so the event id goes under "_ID" and the code,
        // time stamp and serial number go under upper-case names.
        params.put("_ID", eventId);
        params.put("EVENT_CODE", eventCode);
        params.put("TIME_STAMP", timestamp);
        params.put("LOG_SERIAL_NUMBER", serialNumber);
        params.put("battery_status", battery_status);
        params.put("admin_fid", admin_fid);

        SimpleHttpResponse res = post("/api/log/", token, params);
        return dumpResult(res, 201);
    }
    public static Result getAllLogs(String token) {
        SimpleHttpResponse res = get("/api/log/", token);
        return dumpResult(res, 200);
    }
    public static Result getLogsAfterSomeDate(String token, Date date) {
        String d = Dates.toString(date, "yyyy-MM-dd");
        String t = Dates.toString(date, "HH:mm:ss");
        // The date and the time are joined by an already-encoded space, giving
        // begin=yyyy-MM-dd%20HH:mm:ss.
        String whenStr = d + "%20" + t;
        String api = "/api/log/" + "?begin=" + whenStr;
        SimpleHttpResponse res = get(api, token);
        return dumpResult(res, 200);
    }
    public static ResultWithData<Log> getLogById(String token, long seq_number) {
        SimpleHttpResponse res = get("/api/log/" + seq_number + "/", token);

        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            Log log = Json.toObject(res.data, Log.class);
            return new ResultWithData<>(result, log);
        }else
            return new ResultWithData<>(result, null);
    }
    public static ResultWithData<Log> getLogByPath(String token, String path) {
        // path is a full URL from the server; outside production, its https is rewritten to http.
        SimpleHttpResponse res = getByAbsolutePath(path, token);

        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            Log log = Json.toObject(res.data, Log.class);
            return new ResultWithData<>(result, log);
        }else
            return new ResultWithData<>(result, null);
    }
}
