/*
 * Claims a lock on the server for the admin in three steps: fetch the server info, build claim
 * data from the server's public key, then call LockApi.claim. On success the returned sequence
 * number is stored in the core database. If showNotification is set, a local claim event is also
 * recorded, notified and pushed to the UI. A failing server call's result is returned as is, and
 * the later steps are skipped.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.LocalEvent_ClaimLock;

public class Request_ClaimLock extends Request {
	public final String DID;
	public final boolean showNotification;
	
	public Request_ClaimLock(Context context, String DID, boolean showNotification) {
		super(Operation.CLAIM_LOCK);
		this.DID = DID;
		this.showNotification = showNotification;
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		Result result;
		ResultWithData<ServerInfo> result1 = UtilityApi.getServerInfo();
		if (result1.result != Result.SUCCESS) {
			result = result1.result;
		} else {
			ServerInfo serverInfo = result1.data;
			// getBytes with no argument turns the key text into bytes using the platform default
			// charset.
			byte[] serverPublicKey = serverInfo.public_key.getBytes();
			LockClaimingData data = mInfos.getLockClaimingData(DID, serverPublicKey);
			ResultWithData<Integer> result2 = LockApi.claim(mInfos.getToken(),
					DID, data.rollingNumber, data.DID_FID_SEQ_KEY, data.name,
					data.pairingTime);
			if (result2.result != Result.SUCCESS) {
				result = result2.result;
			} else {
				int latestSeqNumber = result2.data;
				// The database is written only after the server accepts the claim, so this method
				// does not touch it when a claim fails.
				mCoreDB.adminGotClaimLockResult(DID, latestSeqNumber);
				
				if (showNotification) {
					Event event = new LocalEvent_ClaimLock(mContext, DID);
					mVisibleEventKeeper.add(event);
					event.sendNotification();
					Event.refreshUIForAll(mContext);
				}

				result = Result.SUCCESS;
			}
		}
		
		return result;
	}

	/**
	 * Values that mInfos builds for one claim, which execute passes field by field to
	 * LockApi.claim.
	 */
	public static class LockClaimingData {
		public final byte[] rollingNumber;
		public final byte[] DID_FID_SEQ_KEY;
		public final String name;
		public final byte[] pairingTime;

		public LockClaimingData(byte[] rollingNumber, byte[] DID_FID_SEQ_KEY,
				String name, byte[] pairingTime) {
			this.rollingNumber = rollingNumber;
			this.DID_FID_SEQ_KEY = DID_FID_SEQ_KEY;
			this.name = name;
			this.pairingTime = pairingTime;
		}
	}
}
