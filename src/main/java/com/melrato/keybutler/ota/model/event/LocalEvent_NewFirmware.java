/*
 * Locally created notice of new firmware for a lock model; it keeps the model, description and
 * version from the Firmware, and execute throws. Lock names are not stored but looked up by
 * modelName each time message or setBriefing runs, so they follow the current lock list.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.google.common.base.Joiner;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_NewFirmware extends Event
{
	public LocalEvent_NewFirmware(Context context, Firmware fw)
	{
		// ==================
		// transient fields

		initTransientFields(context);

		mInfos.getLockNamesByModelName(fw.model);

		// ==================
		// persistent fields

		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_NEW_FIRMWARE.name();
		created = "" + new Date().getTime();

		this.modelName = fw.model;
		// The firmware description becomes message, which setBriefing shows as the details.
		this.message = fw.description;
		this.version = fw.version;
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
		return mContext.getString(R.string.new_firmware);
	}

	@Override
	public String message()
	{
		return mContext.getString(R.string.lock_name) + ": " + getLockNames();
	}

	@Override
	public void setBriefing(BriefingActivity b)
	{
		b.setTopBar(title());
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setLock(getLockNames());
		b.showFirmwareButton();
		b.setDetails(message);
	}

	// ============================================================
	// ModelName search methods

	private String getLockNames()
	{
		// A null or empty lookup gives an empty string, one name is returned as is, and more are
		// joined, so {"Front", "Back"} becomes "Front, Back".
		String[] names = mInfos.getLockNamesByModelName(modelName);

		if (names == null || names.length == 0)
		{
			return "";
		}
		else if (names.length == 1)
		{
			return names[0];
		}
		else
		{
			return Joiner.on(", ").join(names);
		}
	}
}
