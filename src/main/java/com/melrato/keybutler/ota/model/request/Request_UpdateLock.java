/*
 * Renames a lock on the server: execute runs the base Request step, then sends the DID and new
 * name with the stored token and returns LockApi's Result unchanged.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateLock extends Request{

  public final String DID;
  public final String name;
  
  public Request_UpdateLock(Context context, String DID, String name) {
    super(Operation.UPDATE_LOCK);
    this.DID = DID;
    this.name = name;
    initTransientFields(context);
  }

  @Override
  public Result execute() {
    super.execute();
    final Result result = LockApi.update(mInfos.getToken(), DID, name);
    return result;
  }
}
