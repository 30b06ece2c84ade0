/*
 * Reacts to a lock being reclaimed by another account. execute saves the lock's current name, then
 * lets the core database apply the reclaim using the event's message. On SUCCESS it keeps, shows
 * and notifies the event. The saved name feeds message() and the briefing, which show it only when
 * it is non-empty.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Checker;
import com.melrato.keybutler.util.Dates;

public class Event_ClaimLock extends Event {
    public String oldLockName = null;

    @Override
    public void execute() {
        String DID = this.DID;

        // Read before the database call, so the name reflects the state before the reclaim is
        // applied.
        oldLockName = mInfos.getLockNameByDID(DID);

        Result core = mCoreDB.adminsLockReclaimedByOthers(DID, message);
        if (core == Result.WRITING_FAILED) {
            // trivial
        } else if (core == Result.SUCCESS) {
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
        return mContext.getString(R.string.lock_reclaimed_by_others);
    }

    @Override
    public String message() {
        // For example, a saved name "Front" gives the lock_name label followed by ": Front". A
        // null or empty name gives "".
        return Checker.isNotNullOrEmpty(oldLockName) ? mContext.getString(R.string.lock_name) + ": " + oldLockName : "";
    }

    @Override
    public void setBriefing(BriefingActivity b) {
        b.setTopBar(title());
        b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
        b.setDetails(b.getString(R.string.lock_reclaimed_by_others_content));
        if (Checker.isNotNullOrEmpty(oldLockName)) {
            b.setLock(oldLockName);
        }
    }
}
