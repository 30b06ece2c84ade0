/*
 * Applies the app-side ghost state for a client keyed by the sender id bytes. On SUCCESS or
 * ABORT_ACTION the event is kept and marked read. Any other result leaves it unrecorded. Nothing
 * is shown, and the display methods throw AssertionError.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;

public class Event_ClientBecomeGhostOnApp extends Event {
    @Override
    public void execute() {
        byte[] DID_FID = Bytes.toByteArray(sender_uuid);

        Result core = mCoreDB.clientBecomeGhostOnApp(DID_FID);
        if (core == Result.SUCCESS || core == Result.ABORT_ACTION) {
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
