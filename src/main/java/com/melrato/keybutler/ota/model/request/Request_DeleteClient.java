/*
 * Deletes a client from a lock on the server. It fetches the lock's clients, finds the one whose
 * FID matches the hex form of the stored FID bytes, and deletes it by its numeric id. Only after
 * that succeeds is the deletion recorded in the core database. No match yields
 * REQUEST_DATA_INVALID, and any API failure is returned unchanged.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

public class Request_DeleteClient extends Request {
	public final String DID;
	public final byte[] FID;
	public final int seqNumber;
	
	public Request_DeleteClient(Context context, String DID, byte[] FID, int seqNumber) {
		super(Operation.DELETE_CLIENT);
		
		this.DID = DID;
		this.FID = FID;
		this.seqNumber = seqNumber;
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		Result result;
		ResultWithData<Client[]> result1 = AdminApi.getClientsByLock(mInfos.getToken(), DID);
		if (result1.result != Result.SUCCESS) {
			result = result1.result;
		} else {
			Client client = getClientByFID(result1.data, Bytes.toHexString(FID));
			if (client == null) {
				result = Result.REQUEST_DATA_INVALID;
			} else {
				// The server call takes the id as text, so a client.id of 7 is sent as "7".
				Result result2 = AdminApi.deleteClient(mInfos.getToken(), Integer.toString(client.id), seqNumber);
				if (result2 != Result.SUCCESS) {
					result = result2;
				} else {
					result = mCoreDB.adminGotDeleteCredentialResultFromServer(DID, FID, seqNumber);
				}
			}
		}
		
		return result;
	}
}
