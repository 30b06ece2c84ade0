/*
 * Sends an updated credential for one lock to the client with a matching FID, then records the
 * outcome in local storage. execute looks up the account's public key by FID and RSA-encrypts the
 * plain credential with it. It then finds that client among the lock's clients and posts the
 * encrypted credential through AdminApi. The core database is updated only after the server
 * accepts the credential, so any earlier failure returns a Result and leaves local state
 * unchanged. The constructor hands its Context to initTransientFields, which is inherited from
 * Request.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

import nfc.ota.OTA_RSA_Handle;

public class Request_UpdateCredential extends Request{

  public final String DID;
  public final byte[] FID;
  @Deprecated
  public final byte[] credential;
  public final byte[] plainCredential;
  public final String message;
  public final String version;
  public final int seqNumber;
  
  public Request_UpdateCredential (
      Context context,
      String DID,
      byte[] FID,
      byte[] credential,
      String message,
      String version,
      int seqNumber) {
    super(Operation.UPDATE_CREDENTIAL);
    this.DID = DID;
    this.FID = FID;
    // The deprecated field is always null for objects built here, so getCredential encrypts
    // whenever a plain credential is given.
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
    final String FIDStr = Bytes.toHexString(FID);
    // The FID is sent as a hex string in a one-element array, and only entry 0 of the reply is
    // read below.
    final ResultWithData<AccountPublicInfo[]> publicInfoResult = AccountApi.getPublicInfoByFIDs(new String[]{FIDStr});
    if (publicInfoResult.result != Result.SUCCESS) {
      return Result.CONNECTION_FAILED;
    }
    final byte[] encCredential = getCredential(publicInfoResult.data[0]);
    // A null here, as when plainCredential and credential are both null, is reported as a
    // connection failure.
    if (encCredential == null) {
      return Result.CONNECTION_FAILED;
    }
    final ResultWithData<Client[]> clientsResult = AdminApi.getClientsByLock(mInfos.getToken(), DID);
    // Unlike the key lookup, which maps every failure to CONNECTION_FAILED, this lookup passes its
    // error through unchanged.
    if (clientsResult.result != Result.SUCCESS) {
      return clientsResult.result;
    }
    final Client client = getClient(clientsResult.data);
    // If no client of this lock has the request's FID, the result is REQUEST_DATA_INVALID rather
    // than a network error.
    if (client == null) {
      return Result.REQUEST_DATA_INVALID;
    }
    final Result sendResult = AdminApi.sendCrendential(
        mInfos.getToken(), DID, mInfos.getLockNameByDID(DID), client.email(), encCredential, message, version, seqNumber, false);
    if (sendResult == Result.SUCCESS) {
      // The core database's own Result becomes the request's result.
      final Result coreResult = mCoreDB.adminGotUpdateCredentialResultFromServer(DID, FID, seqNumber);
      return coreResult;
    }
    return sendResult;
  }
  
  /**
   * Compares hex strings, so byte arrays with equal content match even as distinct objects;
   * returns the first match, or null if none.
   */
  private Client getClient(Client[] clients) {
    for (Client client : clients) {
      final String fid = Bytes.toHexString(client.FID());
      final String target = Bytes.toHexString(FID);
      if (fid.equals(target)) return client;
    }
    return null;
  }
  
  private byte[] getCredential(AccountPublicInfo accountPublicInfo) {
    return plainCredential == null ? credential :
      OTA_RSA_Handle.EncrptMultiple(plainCredential, accountPublicInfo.publicKey);
  }
}
