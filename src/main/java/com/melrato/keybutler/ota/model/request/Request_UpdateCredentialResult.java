/*
 * Tells the server, from the client side, that the credential update with this sequence number was
 * received, passing the action URL and access data through. execute runs the base Request step
 * first and returns ClientApi's Result directly.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateCredentialResult extends Request{
 
  public final String actionUrl;
  public final int seqNumber;
  public final AccessData accessData;
  
  public Request_UpdateCredentialResult(
      Context context,
      String actionUrl,
      int seqNumber,
      AccessData accessData) {
    super(Operation.UPDATE_CREDENTIAL_RECEIVED);
    this.actionUrl = actionUrl;
    this.seqNumber = seqNumber;
    this.accessData = accessData;
    initTransientFields(context);
  }

  @Override
  public Result execute() {
    super.execute();
    return ClientApi.reportCredentialUpdated(mInfos.getToken(), actionUrl, seqNumber, accessData);
  }
}
