/*
 * Asks the backend over plain Http for a model's latest firmware. It returns a Firmware on 200, a
 * NOT_FOUND placeholder on 404, and null for any other outcome. The Context overload also
 * broadcasts the raw reply before parsing it.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Http;

public class FirmwareApi {
    public static final String TAG = FirmwareApi.class.getSimpleName();
    /**
     * The path is built once, when the class loads, so later changes to Base.isProduction or to
     * the backend property do not move it.
     */
    private static final String PATH = Base.getDomain() + "/api/firmware/";
    private static final String FORMAT = "?format=json";

    public static Firmware getLatestFirmware(String modelName,Context mContext) {
        Firmware firmware = null;
        Intent intent = new Intent("com.android.http");

        String path = PATH + "latest/" + modelName + FORMAT;
        Http.ServerResponse r = Http.get(path);
        if (r!=null){
        // The intent carries the body and the status message, or an empty Url_info when no reply
        // came, so receivers also learn of failures.
        intent.putExtra("Url_info",r.content);
            intent.putExtra("Url_info_status",r.statusMessage);
        }else {
            intent.putExtra("Url_info","");
        }
        mContext.sendBroadcast(intent);
        if (r != null) {
            if (r.statusCode == 200)
                firmware = Json.toObject(r.content, Firmware.class);
            else if (r.statusCode == 404)
                firmware = firmwareNotFound(modelName);
            }
        return firmware;
        }

    public static Firmware getLatestFirmware(String modelName) {
        Firmware firmware = null;
        String path = PATH + "latest/" + modelName + FORMAT;
        Http.ServerResponse r = Http.get(path);

        if (r != null) {
            if (r.statusCode == 200)
                firmware = Json.toObject(r.content, Firmware.class);
            else if (r.statusCode == 404)
                firmware = firmwareNotFound(modelName);
        }
        return firmware;
    }

    /**
     * A 404 is turned into a marker instead of null, so callers can tell an unknown model from a
     * failed request.
     */
    private static Firmware firmwareNotFound(String modelName) {
        Firmware f = new Firmware();
        f.model = modelName;
        f.version = "NOT_FOUND";
        f.file_url = null;
        return f;
    }

}
