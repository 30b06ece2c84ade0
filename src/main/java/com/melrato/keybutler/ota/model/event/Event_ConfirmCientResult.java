/*
 * Processes a client's answer to a confirm-client check on the admin side. The message is read as
 * a TriBoolean and mapped to a ConfirmClientResult. The two optional roll numbers are decoded, and
 * everything is passed to the core database along with the sequence number. SUCCESS or
 * ABORT_ACTION records the event; any other result leaves it unrecorded. The display methods throw
 * AssertionError.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;

public class Event_ConfirmCientResult extends Event {
    @Override
    public void execute() {
        TriBoolean clientReply = TriBoolean.valueOf(message);

        ConfirmClientResult result;
        if (clientReply == TriBoolean.TRUE) {
            result = ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_CLIENT;
        } else if (clientReply == TriBoolean.FALSE) {
            result = ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT;
        } else {
            // Any reply other than TRUE or FALSE maps to OTHER.
            result = ConfirmClientResult.OTHER;
        }

        byte[] roll = null;
        // A null value and the string "-1" both mean absent, leaving roll null.
        if (roll_number != null && !roll_number.equals("-1")) {
            roll = Bytes.toByteArray(roll_number);
        }
        int roll2 = -1;
        if (roll_number_v2 != null && !roll_number_v2.equals("-1")) {
            // The value is hex-like text holding RSA ciphertext. It is decrypted with the app's
            // key through the context, decoded with the platform charset and parsed as an int;
            // text that decrypts to "42" gives 42. Non-numeric text throws NumberFormatException.
            // When the value is absent, roll2 stays -1.
            byte[] temp = Cryptor.decryptByRSA(mContext, Bytes.toByteArray(roll_number_v2));
            String temp2 = new String(temp);
            roll2 = Integer.parseInt(temp2);
        }
        Result r = mCoreDB.adminGotConfirmClientResult(
                this.DID,
                this.sender_uuid,
                this.getSeqNumber(),
                result,
                roll,
                roll2);

        if (r == Result.SUCCESS || r == Result.ABORT_ACTION) {
            mEventKeeper.add(id);
            trySetEventAsRead(id);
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
