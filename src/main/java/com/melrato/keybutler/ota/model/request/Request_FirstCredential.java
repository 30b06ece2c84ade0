/*
 * Issues a lock credential to a user found by email. It fetches the account's public info, obtains
 * an encrypted credential for that account, runs an add-client request, then sends the encrypted
 * credential with the lock name, message, version and sequence number. The client is added to the
 * core database only when the send succeeds and a plain credential is present.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

import nfc.ota.OTA_RSA_Handle;

public class Request_FirstCredential extends Request {
	public final String DID;
	public final String email;
	@Deprecated
	public final byte[] credential;
	/**
	 * plainCredential is not null when new the credential 
	 * and plainCredential is null when the lock connect failed
	 * ,for this situation ,the credential is already exist
	 */
	public final byte[] plainCredential;
	
	public final String message;
	public final String version;
	public final int seqNumber;

	public Request_FirstCredential(Context context, String DID, String email,byte[] credential, 
			String message, String version, int seqNumber) {
		super(Operation.FIRST_CREDENTIAL);
		this.DID = DID;
		this.email = email;
		// The constructor's credential argument is stored as plainCredential, and the deprecated
		// credential field is set to null here.
		this.credential = null;
		this.plainCredential = credential;
		this.message = message;
		this.version = version;
		this.seqNumber = seqNumber;

		initTransientFields(context);
	}

	@Override
	public Result execute() {
		super.execute();

		Result result;
		ResultWithData<AccountPublicInfo> result1 = AccountApi
				.getPublicInfo(email);
		if (result1.result != Result.SUCCESS) {
			result = result1.result;
			return result;
		}else {
			byte[] encCredential = getCredential(result1.data);
			if (encCredential == null) {
				// A null encrypted credential, for example when plainCredential and credential are
				// both null, is reported as CONNECTION_FAILED.
				result = Result.CONNECTION_FAILED;
				return result;
			}

			// A failed add-client result is returned unchanged, and no credential is sent.
			result = new Request_AddClient(mContext, DID, email).execute();
			if (result == Result.SUCCESS) {
				String lockName = mInfos.getLockNameByDID(DID);
				Result result2 = AdminApi.sendCrendential(mInfos.getToken(),
						DID, lockName, email, encCredential, message, version,
						seqNumber, true);
				if (result2 != Result.SUCCESS) {
					result = result2;
					return result;
				} else {
					if(plainCredential != null)
					    mCoreDB.adminAddClient(result1.data, credential,
						    			plainCredential, seqNumber);
					result = Result.SUCCESS;
				}
			}
		}
		
		return result;
	}

	/**
	 * When plainCredential is set, the result comes from OTA_RSA_Handle.EncrptMultiple for this
	 * account and lock. Otherwise the stored credential field is returned.
	 */
	private byte[] getCredential(AccountPublicInfo clientInfo) {
		return this.plainCredential == null
		? this.credential
		: OTA_RSA_Handle.EncrptMultiple(clientInfo, DID, mInfos, mContext);
	}
}
