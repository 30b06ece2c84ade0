/*
 * Handles an admin deleting this app's key. execute deletes the local credential for the device at
 * the event's sequence number. On SUCCESS it queues a pending delete-client-result request to
 * action_url, then keeps, shows and notifies the event. ABORT_ACTION only records the event.
 * WRITING_FAILED leaves it unrecorded, and any other Result throws.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.Request_DeleteClientResult;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClient extends Event {
    @Override
    public void execute() {
        String DID = this.DID;
        int ON = this.getSeqNumber();

        Result core = mCoreDB.clientDeleteCredential(DID, ON);
        if (core == Result.SUCCESS) {
            // Queued only after the local deletion succeeds, so the reply reports a deletion that
            // has already been applied. ABORT_ACTION sends no reply.
            Request_DeleteClientResult req = new Request_DeleteClientResult(mContext, action_url, ON);
            mPendingRequestMaker.put(req);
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
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String title() {
        return mContext.getString(R.string.key_deleted);
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingActivity b) {
        b.setTopBar(title());
        b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
        // Here the sender is the admin, so it is shown with setAdmin rather than setClient.
        b.setAdmin(sender_email, getLatestSenderName());
        b.setLock(getLatestLockName());
    }
}
