/*
 * Applies an updated credential for a lock: execute fetches the credential, writes its bytes with
 * the version and sequence number to the core database for DID, and on success reads back the
 * resulting access rights, queues a result request to action_url, records and shows the event and
 * notifies the user. ABORT_ACTION records the event and marks it read without showing it,
 * WRITING_FAILED records nothing, and any other result throws. setBriefing shows the access
 * summary computed in execute.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredentialResult;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_UpdateCredential extends Event 
{
	// ============================================================
	// non ent fields

	// [first-hand]
	public Credential credential;

	/**
	 * Set only in execute after a successful database write; it is both sent with the result
	 * request and summarized in setBriefing.
	 */
	public AccessData accessData;

	// ============================================================
	// abstract methods

	@Override
	public void execute()
	{
		ResultWithData<Credential> rd = ClientApi.getCredential(
				mInfos.getToken(),
				action_url);

		if (rd.result == Result.SUCCESS)
		{
			credential = rd.data;

			byte[] credentialBytes = Bytes.toByteArray(credential.ENC_DATA);
			Result core = mCoreDB.clientUpdateCredential(
					DID,
					credentialBytes,
					credential.version,
					getSeqNumber());

			if (core == Result.SUCCESS)
			{
				// Access is read after the write, so the report and the briefing reflect the state
				// the new credential produced.
				accessData = mInfos.getAccess(DID, mInfos.getFid());
				Request_UpdateCredentialResult req =
						new Request_UpdateCredentialResult(
								mContext,
								action_url,
								getSeqNumber(),
								accessData);
				mPendingRequestMaker.put(req);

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
		return mContext.getString(R.string.key_updated);
	}

	@Override
	public String message()
	{
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		b.setTopBar(title());
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setAdmin(sender_email, getLatestSenderName());
		b.setLock(getLatestLockName());

		// Any exception from building the summary is only printed, leaving the other briefing
		// fields already filled.
		try
		{
			String summary = new SummaryMaker(b, accessData).make();
			b.setAccessRight(summary);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
