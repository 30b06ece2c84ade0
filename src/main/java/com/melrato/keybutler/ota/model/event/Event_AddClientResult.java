/*
 * Applies a client's accept or reject reply to an admin's add-client request. execute passes the
 * device id, the sender id as bytes, the email, an accept flag and the sequence number to the core
 * database, then reacts to the Result. SUCCESS keeps, shows and notifies the event and refreshes
 * the UI. ABORT_ACTION only records it and marks it read. WRITING_FAILED leaves it unrecorded.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_AddClientResult extends Event {
    @Override
    public void execute() {
        boolean accept;
        // accept is true only for ADD_CLIENT_ACCEPTED; ADD_CLIENT_REJECTED, or any other
        // operation, gives false.
        if (getOperation() == Operation.ADD_CLIENT_ACCEPTED) {
            accept = true;
        } else {
            accept = false;
        }
        byte[] FID = Bytes.toByteArray(this.sender_uuid);

        Result core = mCoreDB.adminGotAddClientResult(DID, FID, sender_email, accept, getSeqNumber());
        if (core == Result.SUCCESS) {
            mEventKeeper.add(id);
            mVisibleEventKeeper.add(this);
            trySetEventAsRead(id);
            sendNotification();
            Event.refreshUIForAll(mContext);
        } else if (core == Result.ABORT_ACTION) {
            mEventKeeper.add(id);
            trySetEventAsRead(id);
        } else if (core == Result.WRITING_FAILED) {
            // trivial
        } else {
            // Any Result besides the three handled above throws, so a new Result value needs its
            // own branch here.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String title() {
        // Uses the same operation test as execute, so the title matches the stored outcome.
        return getOperation() == Operation.ADD_CLIENT_ACCEPTED ? mContext.getString(R.string.client_key_delivered) : mContext.getString(R.string.client_key_rejected);
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingActivity b) {
        b.setTopBar(title());
        b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
        b.setClient(sender_email, getLatestSenderName());
        b.setLock(getLatestLockName());
    }
}
