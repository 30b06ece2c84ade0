/*
 * Answers a confirm-client check as the client. It decrypts the optional roll number and fetches
 * the sender's public info. It then decides whether this app is still a client for the device at
 * that sequence number and roll. Finally it reports the answer to the server, with the roll number
 * re-encrypted under the admin's public key. The event is kept only when the report succeeds.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;

public class Event_ConfirmClient extends Event {
    @Override
    public void execute() {
        int roll2 = -1;
        // Same decoding as in Event_ConfirmCientResult: null or "-1" leaves roll2 at -1, and
        // otherwise the decrypted text is parsed as an int.
        if (roll_number_v2 != null && !roll_number_v2.equals("-1")) {
            byte[] temp = Cryptor.decryptByRSA(mContext, Bytes.toByteArray(roll_number_v2));
            String temp2 = new String(temp);
            roll2 = Integer.parseInt(temp2);
        }
        // If the public info lookup fails, nothing is reported and the event stays unrecorded.
        ResultWithData<AccountPublicInfo> rd = AccountApi.getPublicInfo(sender_email);

        if (rd.result == Result.SUCCESS) {
            AccountPublicInfo adminInfo = rd.data;
            // 1. Determine isClient and update the admin info if needed
            TriBoolean isClient = mInfos.isClient(DID, getSeqNumber(), roll2);
            // Only TRUE updates the local admin info; FALSE and other answers are still reported
            // below.
            if (isClient == TriBoolean.TRUE) {
                mCoreDB.clientUpdateAdminInfo(DID, sender_uuid, getSeqNumber(), roll2);
            }

            // 2. Encrypt the roll number with the admin's public key and report to server
            byte[] encRoll2 = Cryptor.encryptByRSA(("" + roll2).getBytes(), adminInfo.publicKey);
            // The plain roll_number is passed through unchanged, while the encrypted roll travels
            // as hex text.
            Result r = ClientApi.reportConfirmClientResult(mInfos.getToken(), action_url, getSeqNumber(), isClient, roll_number, Bytes.toHexString(encRoll2));
            if (r == Result.SUCCESS) {
                mEventKeeper.add(id);
                trySetEventAsRead(id);
            }
        }
    }

    @Override
    public String title() {
        throw new AssertionError();
    }

    @Override
    public String message() {
        throw new AssertionError();
    }

    @Override
    public void setBriefing(BriefingActivity b) {
        throw new AssertionError();
    }
}
