/*
 * Turns the locks this phone has paired but not yet claimed into claim requests. It reads their
 * DID strings from the local database and puts one request per lock into the shared
 * pending-request queue, which sends them later.
 */
package nfc.ota;

import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.List;

import nfc.api.DB_Operation;

/**
 * 認領鎖：把本機配對過、但尚未在伺服器上認領的OTA鎖，排入Request_ClaimLock。
 */
public class ClaimLock {

	/**
	 * Queues one Request_ClaimLock per OTA-capable lock whose Otp1 is not '1' (not claimed yet).
	 * Only a registered phone has an account to claim under; RegisterCompleteActivity calls this
	 * again once the phone is registered.
	 */
	public static void Prepare_ClaimLock(Context mContext, boolean showNotification) {
		if (!Infos.singleton(mContext).isRegistered()) {
			return;
		}
		// The list is empty when every OTA lock already has Otp1 '1', and then nothing is queued.
		List<String> Lock_Str = new DB_Operation(mContext).WaitClaimLock();
		for (String DID_Str : Lock_Str) {
			Request_ClaimLock request = new Request_ClaimLock(mContext, DID_Str, showNotification);
			PendingRequestMaker.singleton(mContext).put(request);
		}
	}
}
