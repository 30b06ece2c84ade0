/*
 * Rebuilds a stored request from its JSON form. It picks the concrete Request subclass from the
 * operation, then calls initTransientFields with the given context, as the subclass constructors
 * also do, so the object is ready to execute.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Json;

public class RequestInflater {
	public static Request inflate(Context context, Operation action, String json) {
		Request r;
		switch (action) {
		case CLAIM_LOCK:
			r = Json.toObject(json, Request_ClaimLock.class);
			break;
		case UPDATE_LOCK:
			r = Json.toObject(json, Request_UpdateLock.class);
			break;
		case ADD_CLIENT:
			r = Json.toObject(json, Request_AddClient.class);
			break;
		case FIRST_CREDENTIAL:
			r = Json.toObject(json, Request_FirstCredential.class);
			break;
		// Accepted and rejected both map to Request_AddClientResult, whose execute tells them
		// apart by its operation field.
		case ADD_CLIENT_ACCEPTED:
		case ADD_CLIENT_REJECTED:
			r = Json.toObject(json, Request_AddClientResult.class);
			break;
		case UPDATE_CREDENTIAL:
			r = Json.toObject(json, Request_UpdateCredential.class);
			break;
		case UPDATE_CREDENTIAL_RECEIVED:
			r = Json.toObject(json, Request_UpdateCredentialResult.class);
			break;
		case DELETE_CLIENT:
			r = Json.toObject(json, Request_DeleteClient.class);
			break;
		case DELETE_CLIENT_RECEIVED:
			r = Json.toObject(json, Request_DeleteClientResult.class);
			break;
		case ADD_LOG:
			r = Json.toObject(json, Request_AddLog.class);
			break;
		case UPDATE_ACCOUNT:
			r = Json.toObject(json, Request_UpdateAccount.class);
			break;
		case CONFIRM_CLIENT:
			r = Json.toObject(json, Request_ConfirmClient.class);
			break;
		case SYNC_CLIENTS:
			r = Json.toObject(json, Request_SyncClients.class);
			break;
		default:
			// Any operation not listed above throws IllegalArgumentException with no message, and
			// a null action fails at the switch with a NullPointerException.
			throw new IllegalArgumentException();
		}
		// Json.toObject is never given the Context, so it is handed over here before r is
		// returned.
		r.initTransientFields(context);
		return r;
	}
}
