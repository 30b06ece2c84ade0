/*
 * Fallback event with no work of its own: execute and setBriefing do nothing, and title and
 * message both return the same localized unknown string.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;

public class Event_Unknown extends Event
{
	// ============================================================
	// Abstract Methods

	@Override
	public void execute()
	{
	}

	// ============================================================
	// require parent implement

	@Override
	public String title()
	{
		return mContext.getString(R.string.unknown);
	}

	@Override
	public String message()
	{
		return mContext.getString(R.string.unknown);
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
	}
}
