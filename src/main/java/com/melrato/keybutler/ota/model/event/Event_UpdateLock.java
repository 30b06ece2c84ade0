/*
 * Refreshes a lock's stored data: execute fetches the sender's public account info, then queries
 * the lock by DID with the stored token, and only when both succeed writes them together to the
 * core database. Any database result except WRITING_FAILED records the event and marks it read,
 * while either fetch failing or a write failure leaves it unrecorded. No display text exists, so
 * the UI methods throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Event_UpdateLock extends Event
{
	// ============================================================
	// Abstract Methods

	@Override
	public void execute()
	{
		// The account fetch comes first; when it fails the lock query is never made.
		ResultWithData<AccountPublicInfo> rd1 = AccountApi.getPublicInfo(sender_email);
		if (rd1.result == Result.SUCCESS)
		{
			AccountPublicInfo accountInfo = rd1.data;
			
			ResultWithData<LockInfo> rd2 = LockApi.query(
					mInfos.getToken(),
					DID);
	
			if (rd2.result == Result.SUCCESS)
			{
				LockInfo lockInfo = rd2.data;
				Result core = mCoreDB.updateLock(lockInfo, accountInfo);
	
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
		else
		{
			// will try again later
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
