/*
 * Applies the server-side ghost state for a client keyed by the sender id bytes. On SUCCESS the
 * event is kept, shown and notified, and the UI is refreshed. ABORT_ACTION only records it.
 * WRITING_FAILED leaves it unrecorded, and any other Result throws. Unlike the app-side variant,
 * this event has a title, message and briefing that name the client and lock.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_ClientBecomeGhostOnServer extends Event {
    @Override
    public void execute() {
        byte[] DID_FID = Bytes.toByteArray(sender_uuid);

        Result core = mCoreDB.clientBecomeGhostOnServer(DID_FID);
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
            // An unexpected Result throws instead of being ignored as in the app-side variant.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String title() {
        return mContext.getString(R.string.client_become_ghost);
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
        // Adds a fixed explanatory text after the client and lock lines.
        b.setDetails(b.getString(R.string.client_become_ghost_content));
    }
}
