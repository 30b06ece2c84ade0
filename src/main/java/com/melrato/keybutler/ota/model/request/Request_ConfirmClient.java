/*
 * Confirms a client of a lock. It looks up the client's public account info by FID and the lock's
 * clients by DID. It then either records locally that the client is unregistered or not attached
 * to the lock, or sends the confirmation to the server. The second roll number is stored
 * AES-encrypted and, when sent, is re-encrypted with the client's RSA public key and passed as
 * hex. If either lookup fails, that failure is returned without touching the database.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;

public class Request_ConfirmClient extends Request {
	public final String DID;
	public final String FID;
	public final int seqNumber;
	/**
	 * byte[] type is supported by json-->hex string
	 */
	@Deprecated
	public String rollNumber;
	public String roll_number_v2;
	
	public Request_ConfirmClient(Context context, String DID, String FID, int seqNumber, byte[] rollNumber,int rollNumber_v2) {
		super(Operation.CONFIRM_CLIENT);
		
		this.DID = DID;
		this.FID = FID;
		this.seqNumber = seqNumber;
		this.rollNumber = Bytes.toHexString(rollNumber);
		// The int is stored as the AES encryption of its decimal text, so 42 becomes the
		// encryption of "42". execute reverses this with decryptByAES and Integer.parseInt.
		this.roll_number_v2 = Cryptor.encryptByAES(context,rollNumber_v2+"");
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		Result result;
		String[] FIDs = {FID}; 
		ResultWithData<AccountPublicInfo[]> result1 = AccountApi.getPublicInfoByFIDs(FIDs);
		if (result1.result != Result.SUCCESS) {
			result = result1.result;
		} else {
			ResultWithData<Client[]> result2 = AdminApi.getClientsByLock(mInfos.getToken(), DID);
			if (result2.result != Result.SUCCESS) {
				result = result2.result;
			} else {
				AccountPublicInfo[] clientInfos = result1.data;
				Client client = getClientByFID(result2.data, FID);
				byte[] rollNumber_v1 = null;
				if(rollNumber !=null)
					rollNumber_v1 = Bytes.toByteArray(rollNumber);
				// -1 marks an absent second roll number. It is passed on as is, to the database
				// and also to the RSA step below.
				int rollNumber2 = -1;
				if(roll_number_v2 != null){
					//decode 
					String decode_roll_number = Cryptor.decryptByAES(mContext,roll_number_v2);
					rollNumber2 = Integer.parseInt(decode_roll_number);
				}
				if (clientInfos.length == 0) {// Server上沒有Client的資料
					// The result of the local store becomes the request's result, and no
					// confirmation is sent to the server.
					result = mCoreDB.adminGotConfirmClientResult(DID, FID, seqNumber,
							ConfirmClientResult.SERVER_REPLY_THAT_HE_IS_NOT_REGISTERED ,rollNumber_v1,rollNumber2);
				} else if (client == null) {// Server上有client的資料，但是沒有這個lock
					result = mCoreDB.adminGotConfirmClientResult(DID, FID, seqNumber,
							ConfirmClientResult.SERVER_REPLY_THAT_HE_IS_REGISTERED_BUT_NEVER_BELONG_TO_THAT_LOCK,rollNumber_v1 ,rollNumber2);
				} else {
					AccountPublicInfo clientInfo = clientInfos[0];
					//rsa encrypt roll_number_v2
				    //convert roll_number_v2 to byte[]
					byte[] roll_number_b = ((new StringBuilder()).append(rollNumber2).toString()).getBytes();
					byte[] rollNumberv2_ency = Cryptor.encryptByRSA(roll_number_b,clientInfo.publicKey);
					String rollNumberv2_ency_hex = Bytes.toHexString(rollNumberv2_ency);
					result = AdminApi.confirmClient(mInfos.getToken(),
							client.id, seqNumber, rollNumber,rollNumberv2_ency_hex);
				}
			}
		}
		
		return result;
	}
}
