/*
 * Handles an add-client event by recording its id in the event keeper and trying to mark it read,
 * with no database write or notification. It has no displayable form, so title, message and
 * briefing throw AssertionError if called.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;

public class Event_AddClient extends Event {
    @Override
    public void execute() {
        mEventKeeper.add(id);
        trySetEventAsRead(id);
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
