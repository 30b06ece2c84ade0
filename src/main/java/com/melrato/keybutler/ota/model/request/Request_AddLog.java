/*
 * Holds one lock log entry and uploads it with LogApi.createLog under the current token. Every
 * field is a final string set in the constructor and passed through unchanged, in the same order,
 * and execute returns the API result directly.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddLog extends Request {
	public final String DID;
	
	public final String logId;
	public final String eventCode;
	public final String timeStamp;
	public final String serialNumber;
	public final String version;
	public final String battery_status;
	public final String admin_fid;
	
	public Request_AddLog(Context context, String DID, 
			String logId, String eventCode, String timeStamp,String serialNumber,
			String version,String  battery_status,String admin_fid) {
		super(Operation.ADD_LOG);
		
		this.DID = DID;
		
		this.logId = logId;
		this.eventCode = eventCode;
		this.timeStamp = timeStamp;
		this.serialNumber = serialNumber;
		this.version = version;
		this.battery_status = battery_status;
		this.admin_fid = admin_fid;
		
		initTransientFields(context);
	}
	
	@Override
	public Result execute() {
		super.execute();
		
		// The token is read when execute runs rather than stored, so a retried log uses whatever
		// token is current at that time.
		return LogApi.createLog(mInfos.getToken(), DID, logId, eventCode, timeStamp,serialNumber,version,battery_status,admin_fid);
	}
}
