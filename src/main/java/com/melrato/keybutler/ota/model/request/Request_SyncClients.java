/*
 * Syncs a lock's client list with the server. The FIDs known locally for the DID are sent with the
 * token, and the server's syncing result is applied through the core database, whose result
 * becomes this request's result. A failed API call is returned without any local change.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Request_SyncClients extends Request {
	public final String DID;
	
	public Request_SyncClients(Context context, String DID) {
		super(Operation.SYNC_CLIENTS);
		this.DID = DID;
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		Result result;

		String[] FIDs = mInfos.getFIDsByDID(DID);
		ResultWithData<ClientSyncingResult> result1 = AdminApi.sync(mInfos.getToken(), DID, FIDs);
		if (result1.result != Result.SUCCESS) {
			result = result1.result;
		} else {
			ClientSyncingResult syncResult = result1.data;
			result = mCoreDB.adminSyncClients(DID, syncResult);
		}


		
		return result;
	}
}
