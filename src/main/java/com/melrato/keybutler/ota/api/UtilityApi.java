/*
 * Fetches basic server info and parses it into a ServerInfo when the reply is 200.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

public class UtilityApi extends Base 
{
	public static ResultWithData<ServerInfo> getServerInfo()
	{
		Https.SimpleHttpResponse r = get("/api/util/basic_info/");
		
		Result result = dumpResult(r, 200);
		if (result == Result.SUCCESS)
		{
			// The JSON body is mapped field by field onto ServerInfo.
			ServerInfo si = Json.toObject(r.data, ServerInfo.class);
			return new ResultWithData<>(result, si);
		}
		else return new ResultWithData<>(result, null);
	}
}
