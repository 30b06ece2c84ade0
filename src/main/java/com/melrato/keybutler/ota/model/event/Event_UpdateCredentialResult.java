/*
 * Handles the admin side of a client's credential update report: execute passes DID, the sender's
 * uuid bytes and the sequence number to the core database, then records, shows and notifies on
 * SUCCESS, records silently on ABORT_ACTION, records nothing on WRITING_FAILED and throws
 * otherwise. The briefing shows the client, the lock and an access summary parsed from the event's
 * message.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

public class Event_UpdateCredentialResult extends Event 
{
	// ============================================================
	// Abstract Methods

	@Override
	public void execute()
	{
		Result core = mCoreDB.adminGotUpdateCredentialResultFromClient(
				DID,
				Bytes.toByteArray(sender_uuid),
				getSeqNumber());

		if (core == Result.SUCCESS)
		{
			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);

			trySetEventAsRead(id);

			sendNotification();
			refreshUIForAll(mContext);
		}
		else if (core == Result.ABORT_ACTION)
		{
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		}
		else if (core == Result.WRITING_FAILED)
		{
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	// ============================================================
	// require parent implement

	@Override
	public String title()
	{
		return mContext.getString(R.string.client_key_updated);
	}

	@Override
	public String message()
	{
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		b.setTopBar(title());
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, getLatestSenderName());
		b.setLock(getLatestLockName());

		// The event's message text is parsed as AccessData JSON; unlike the client-side briefing,
		// no exception is caught here.
		AccessData accessData = Json.toObject(message, AccessData.class);
		String summary = new SummaryMaker(b, accessData).make();
		b.setAccessRight(summary);
	}
}
