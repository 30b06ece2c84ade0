/*
 * Refreshes the sender's account data: execute fetches the public info for sender_email and writes
 * it to the core database. The event is recorded and marked read after any database result other
 * than WRITING_FAILED, while a failed fetch or a failed write leaves it unrecorded. No display
 * text exists for this event, so each UI method throws.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.io.External;

import java.util.Date;

public class Event_UpdateAccount extends Event
{
	// ============================================================
	// Abstract Methods

	@Override
	public void execute()
	{
		ResultWithData<AccountPublicInfo> rd = AccountApi.getPublicInfo(sender_email);

		if (rd.result == Result.SUCCESS)
		{
			AccountPublicInfo info = rd.data;
			// SUCCESS and every other result except WRITING_FAILED end the same way, so only a
			// write failure keeps the event open.
			Result core = mCoreDB.updateAccount(info);

			if (core == Result.WRITING_FAILED)
			{
				// will try again later
			}
			else if (core == Result.SUCCESS)
			{
				mEventKeeper.add(id);
				trySetEventAsRead(id);
			}
			else
			{

				mEventKeeper.add(id);
				trySetEventAsRead(id);
			}
		}
		else
		{
			// will try again later
		}
	}

	/**
	 * Appends one line to profiling/update_name.txt holding the id, the event time and server time
	 * as HH:mm:ss, the username and the gap from Dates.diffInSeconds, in the form "id, 10:00:00,
	 * 10:00:05, name, diff"; a failed server query writes a fixed failure text instead.
	 */
	void log(AccountPublicInfo info)
	{
		ResultWithData<ServerInfo> result2 = UtilityApi.getServerInfo();
		if (result2.result == Result.SUCCESS)
		{
			Date eventDate = getSortingDate();
			Date currentDate = result2.data.getCurrentTime(mContext);

			final String HH_mm_ss = "HH:mm:ss";

			String eventDateStirng = Dates.toString(eventDate, HH_mm_ss);
			String currentDateString = Dates.toString(currentDate, HH_mm_ss);
			int diff = Dates.diffInSeconds(eventDate, currentDate);

			String content = id +
					", " + eventDateStirng +
					", " + currentDateString +
					", " + info.username +
					", " + diff + "\n";
			External.write("profiling/update_name.txt", content, true);
		}
		else
		{
			External.write("profiling/update_name.txt", "Get ServerInfo failed", true);
		}
	}

	// ============================================================
	// require parent implement

	@Override
	public String title()
	{
		throw new AssertionError();
	}

	@Override
	public String message()
	{
		throw new AssertionError();
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		throw new AssertionError();
	}
}
