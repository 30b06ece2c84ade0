/*
 * Reports to the server whether a client's add request was accepted or rejected, using the current
 * token, the client id and the sequence number.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddClientResult extends Request {
	public final int clientId;
	public final int seqNumber;

	public Request_AddClientResult(Context context, int clientId, int seqNumber, boolean accept) {
		// The accept flag is kept only as the operation, and execute derives the boolean back from
		// it, so no separate field is stored.
		super(accept ? Operation.ADD_CLIENT_ACCEPTED : Operation.ADD_CLIENT_REJECTED);
		this.clientId = clientId;
		this.seqNumber = seqNumber;

		initTransientFields(context);
	}

	@Override
	public Result execute() {
		super.execute();

		final String token = mInfos.getToken();
		final boolean accepted = operation == Operation.ADD_CLIENT_ACCEPTED;

		return ClientApi.reportAddClientResult(token, clientId, seqNumber, accepted);
	}
}
