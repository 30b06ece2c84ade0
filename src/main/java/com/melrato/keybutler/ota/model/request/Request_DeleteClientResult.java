/*
 * Tells the server that a client deletion was received, reporting the stored action URL and
 * sequence number with the current token. The API result is returned directly.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_DeleteClientResult extends Request {
	public final String actionUrl;
	public final int seqNumber;
	
	public Request_DeleteClientResult(Context context, String actionUrl, int seqNumber) {
		super(Operation.DELETE_CLIENT_RECEIVED);
		
		this.actionUrl = actionUrl;
		this.seqNumber = seqNumber;
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		return ClientApi.reportClientDeleted(mInfos.getToken(), actionUrl, seqNumber);
	}

}
