/*
 * Locally created low-battery warning for one lock; it supplies only display text, execute throws,
 * and the briefing adds a hint to change the battery.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_LowBattery extends Event
{
	/**
	 * initTransientFields runs before the name lookup that uses mInfos; id is a random UUID and
	 * created is the current epoch milliseconds as text, so the event exists without any server
	 * record.
	 */
	public LocalEvent_LowBattery(Context context, String DID)
	{
		// ==================
		// transient fields

		initTransientFields(context);

		// ==================
		// persistent fields

		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_LOW_BATTERY.name();
		created = "" + new Date().getTime();

		this.DID = DID;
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
		return mContext.getString(R.string.low_battery);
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
		b.setDetails(mContext.getString(R.string.change_battery));
	}
}
