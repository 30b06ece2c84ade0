/*
 * Handles an incoming first credential for a client: execute fetches the credential from the
 * server with the stored token and action_url, and only on success keeps it, records the event,
 * makes it visible, marks it read, notifies and refreshes the UI. The user's later choice arrives
 * through reportResult, which stores the decision, writes the credential to the core database when
 * it is accepted, and queues a result request to the credential's client. setBriefing renders the
 * fetched credential and either offers the accept and reject buttons or shows the stored decision,
 * so execute must have succeeded before either UI method reads credential.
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
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_AddClientResult;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_FirstCredential extends Event 
{
	// ============================================================
	// non ent fields

	// [main]
	public TriBoolean isAccepted = TriBoolean.OTHER;

	// [first-hand]
	public Credential credential;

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
			this.credential = rd.data;

			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);

			trySetEventAsRead(id);

			sendNotification();
			refreshUIForAll(mContext);
		}
		else
		{
			// will try again later
		}
	}

	// ============================================================
	// [UI] methods

	public Result reportResult(boolean accept)
	{
		// The decision and the read flag are set before the database write, so they stay set even
		// when the write aborts or fails.
		isAccepted = accept ? TriBoolean.TRUE : TriBoolean.FALSE;
		isReadOnApp = true;

		Result core = Result.SUCCESS;

		// A rejection skips the database and leaves core at SUCCESS, so the result request is
		// still queued, with accept false.
		if (accept)
		{
			byte[] credentialBytes = Bytes.toByteArray(credential.ENC_DATA);
			core = mCoreDB.clientGotFirstCredential(
					credentialBytes,
					credential.version,
					getSeqNumber());
		}

		if (core == Result.SUCCESS)
		{
			Request_AddClientResult request =
					new Request_AddClientResult(
							mContext,
							credential.client,
							getSeqNumber(),
							accept);
			mPendingRequestMaker.put(request);
			mVisibleEventKeeper.update(this);
		}
		else if (core == Result.ABORT_ACTION)
		{
			mVisibleEventKeeper.delete(this);
		}
		else if (core == Result.WRITING_FAILED)
		{
		}
		else
		{
			throw new IllegalArgumentException();
		}

		refreshUIForBadgeNumbers(mContext);

		return core;
	}

	// ============================================================
	// require parent implement

	@Override
	public String title()
	{
		return mContext.getString(R.string.new_key_confirm);
	}

	@Override
	public String message()
	{
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		AccessData access = mInfos.parseAccess(credential);
		String summary = new SummaryMaker(b, access).make();

		b.setTopBar(title());
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setAdmin(sender_email, getLatestSenderName());
		b.setLock(getLatestLockName());
		b.setAccessRight(summary);
		b.setMessage(credential.message);

		if (isAccepted == TriBoolean.OTHER)
		{
			b.showFirstCredentialButtons();
		}
		else if (isAccepted == TriBoolean.TRUE)
		{
			String result = b.getString(R.string.accepted);
			b.setResult(result);
		}
		else if (isAccepted == TriBoolean.FALSE)
		{
			String result = b.getString(R.string.rejected);
			b.setResult(result);
		}
	}
}
