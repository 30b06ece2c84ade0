/*
 * Admin-side handling of a client confirming that its key was deleted. execute passes the device
 * id, the sender id bytes and the sequence number to the core database. SUCCESS keeps, shows and
 * notifies the event and refreshes the UI. ABORT_ACTION only records it. WRITING_FAILED leaves it
 * unrecorded. The briefing shows the sender as the client.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClientResult extends Event {
    @Override
    public void execute() {
        String DID = this.DID;
        byte[] FID = Bytes.toByteArray(this.sender_uuid);
        int SN = this.getSeqNumber();

        // The sequence number identifies which delete request this reply answers.
        Result core = mCoreDB.adminGotDeleteCredentialResultFromClient(DID, FID, SN);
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
            // Any other Result throws.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String title() {
        return mContext.getString(R.string.client_key_deleted);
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
