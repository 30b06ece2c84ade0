/*
 * A process-wide singleton. Because handle is synchronized, events from any thread run one after
 * another, and EventKeeper is asked whether an event's id was already handled.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.util.debug.MyLog;

/**
 * Applies server events one at a time (polling and pushing share it), each at most once.
 */
public class EventHandler {
	public static final String TAG = EventHandler.class.getSimpleName();

	private static EventHandler mInstance;
	private EventKeeper mEventKeeper;

	private EventHandler(Context context) {
		mEventKeeper = EventKeeper.singleton(context);
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored.
	 */
	public static synchronized EventHandler singleton(Context context) {
		if (mInstance == null) {
			mInstance = new EventHandler(context);
		}
		return mInstance;
	}

	/**
	 * An event already handled is not executed again; it is only marked as read on the server once
	 * more, since it came back unread.
	 */
	public synchronized void handle(Event event) {
		// idForDB is the key looked up in EventKeeper.
		String id = event.idForDB();
		if (mEventKeeper.contains(id)) {
			MyLog.i(TAG, "Already handled: " + id);
			event.trySetEventAsRead(id);
		} else {
			MyLog.i(TAG, "Handle: " + id + ", " + event.operation);
			event.execute();
		}
	}
}
