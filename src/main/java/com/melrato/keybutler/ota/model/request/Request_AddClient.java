/*
 * Wraps an add-client server call as a Request that can be kept and run later. The constructor
 * fixes the lock's DID and the e-mail, and execute sends them with the token read at run time and
 * returns the server's Result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

/**
 * Adds the account with this e-mail as a client of the lock on the server.
 */
public class Request_AddClient extends Request {
	public final String DID;
	public final String email;

	public Request_AddClient(Context context, String DID, String email) {
		super(Operation.ADD_CLIENT);
		this.DID = DID;
		this.email = email;

		initTransientFields(context);
	}

	@Override
	public Result execute() {
		// The base step runs before the server call.
		super.execute();

		return AdminApi.createClient(mInfos.getToken(), DID, email);
	}
}
