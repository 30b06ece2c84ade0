/*
 * Locally created event noting that a lock was claimed; it supplies only display text, and execute
 * throws.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_ClaimLock extends Event
{
	/**
	 * Builds the event on the device rather than from the server: a random UUID id, the operation
	 * name, the creation time as epoch milliseconds in a string, and the lock's name.
	 */
	public LocalEvent_ClaimLock(Context context, String DID)
	{
		// ==================
		// transient fields

		initTransientFields(context);

		// ==================
		// persistent fields

		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_CLAIM_LOCK.name();
		created = "" + new Date().getTime();

		this.DID = DID;
		// The name is looked up once here, so message keeps the name from claim time while
		// setBriefing asks for the latest one.
		this.lock_name = mInfos.getLockNameByDID(DID);
	}

	// ============================================================
	// Abstract Methods

	@Override
	public void execute()
	{
		throw new AssertionError();
	}

	// ============================================================
	// require parent implement

	@Override
	public String title()
	{
		return mContext.getString(R.string.lock_claimed);
	}

	@Override
	public String message()
	{
		return mContext.getString(R.string.lock_name) + ": " + lock_name;
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		b.setTopBar(title());
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setLock(getLatestLockName());
	}
}
