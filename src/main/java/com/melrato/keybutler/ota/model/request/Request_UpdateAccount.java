/*
 * A request with no data of its own. When run, it pushes the account details to the server through
 * AccountApi.update and returns that call's Result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

/**
 * Sends this phone's GCM id and user name to the server. Both are read when the request runs, so
 * a retried request carries the latest values.
 */
public class Request_UpdateAccount extends Request {

	public Request_UpdateAccount(Context context) {
		super(Operation.UPDATE_ACCOUNT);

		initTransientFields(context);
	}

	@Override
	public Result execute() {
		// The base step runs before the account values are read.
		super.execute();

		return AccountApi.update(mInfos.getToken(), mInfos.getGcmRegistrationId(), mInfos.getUserName());
	}
}
