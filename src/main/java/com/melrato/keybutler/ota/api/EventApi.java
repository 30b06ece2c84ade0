/*
 * Reads server-side events and marks them as read. Replies are handed to EventInflater together
 * with an Android Context to become Event objects. The unread-list request also detects an account
 * that has been deactivated.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventApi extends Base {
    public static ResultWithData<Event[]> getAllUnreadEvents(String token, Context context) {
        SimpleHttpResponse res = get("/api/event/?is_read=False", token);
        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            JsonArray jArray = Json.toJsonArray(res.data);
            List<Event> events = new ArrayList<>();
            // Each array element is turned back into its JSON text so that it goes through the
            // same inflateFromServer path as a single event.
            for (int i=0; i<jArray.size(); i++) {
                Event e = EventInflater.inflateFromServer(context, jArray.get(i).toString());
                events.add(e);
            }
            return new ResultWithData<>(result, events.toArray(new Event[0]));
        }else if (res != null  &&  res.statusCode == 401  &&  res.data.contains("User inactive or deleted")) {
            return new ResultWithData<>(Result.BECOME_GHOST, null);
        }else
            return new ResultWithData<>(result, null);
    }

    public static ResultWithData<Event> getEventById(String token, int seq_number, Context context) {
        String api = "/api/event/" + seq_number + "/";
        return getEventByPath(token, api, context);
    }

    public static ResultWithData<Event> getEventByPath(String token, String absolutePath, Context context) {
        // Despite the parameter name, get prepends the backend domain, so the path must be
        // server-relative, as in the path getEventById builds.
        SimpleHttpResponse res = get(absolutePath, token);
        Result result = dumpResult(res, 200);
        if (result == Result.SUCCESS) {
            Event e = EventInflater.inflateFromServer(context, res.data);
            return new ResultWithData<>(result, e);
        }else
            return new ResultWithData<>(result, null);
    }

    public static Result setEventAsRead(String token, int seqNumber) {
        String api = "/api/event/" + seqNumber + "/";
        Map<String, Boolean> params = new HashMap<>();
        params.put("is_read", true);

        // A partial update carrying only is_read set to true, which succeeds only on a 200 reply.
        SimpleHttpResponse res = patch(api, token, params);
        return dumpResult(res, 200);
    }
}
