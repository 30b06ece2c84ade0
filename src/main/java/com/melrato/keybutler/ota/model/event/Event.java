/*
 * Base class for the events shown in the event list and in notifications. Public fields are filled
 * from JSON, and getType derives OTA or LOCAL from the operation string. initTransientFields must
 * be called before any method that uses the m-prefixed fields, or those methods throw. Events sort
 * by their creation date, and saving a LOCAL event stores it, posts a notification and refreshes
 * badge counts and the open list.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.Activities;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.EventType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.util.Date;

public abstract class Event implements Comparable<Event> 
{
	public int sender, account;
	public String DID, operation, sender_email, account_uuid, account_email, message, sender_name, sender_uuid, lock_name, seq_number, created, id, version, roll_number_v2, action_url, modelName;
	public boolean is_read, valid;
	@Deprecated 
	public String roll_number;
	
	/**
	 * Badge counts are refreshed first, and the event list only if that screen is currently open.
	 */
	public static void refreshUIForAll(Context context)
	{
		refreshUIForBadgeNumbers(context);
		if (Activities.eventList != null)
			Activities.eventList.refreshForNewEvent();
	}
	
	/**
	 * Pushes the total and unread counts of visible events to CoreDB.
	 */
	public static void refreshUIForBadgeNumbers(Context context)
	{
		VisibleEventKeeper vEKeeper = VisibleEventKeeper.singleton(context);
		int allN = vEKeeper.getCountForAll();
		int unread = vEKeeper.getCountForUnread();
		CoreDB.singleton(context).eventsChanged(allN, unread);
	}
	
	public boolean isReadOnApp;
	
	/****************************************************
	 * Derived Fields
	 ****************************************************/
	transient Context mContext;
	/**
	 * Gson skips transient fields, so these stay out of the JSON made in sendNotification. They
	 * are null until initTransientFields runs.
	 */
	transient Infos mInfos;
	transient CoreDB mCoreDB;
	transient EventKeeper mEventKeeper;
	transient VisibleEventKeeper mVisibleEventKeeper;
	transient PendingRequestMaker mPendingRequestMaker;
	
	public abstract String title();
	public abstract String message();
	public abstract void execute();
	public abstract void setBriefing(BriefingActivity briefingActivity);
	
	public void saveAndRefreshUI()
	{
		// Only LOCAL events may be saved here, and an OTA event throws. Storing before refreshing
		// lets the new counts include this event.
		if (getType() == EventType.OTA) throw new AssertionError();
		mVisibleEventKeeper.add(this);
		sendNotification();
		refreshUIForAll(mContext);
	}
	
	@Override
	public int compareTo(Event another) 
	{
		// Ascending by creation date. A created value that cannot be parsed throws from
		// getSortingDate.
		Date myDate = getSortingDate();
		Date anotherDate = another.getSortingDate();
		return myDate.compareTo(anotherDate);
	}
	
	public Operation getOperation()
	{
		// A name not in Operation throws IllegalArgumentException, and a null operation throws
		// NullPointerException.
		Operation me = Operation.valueOf(operation);
		return me;
	}

	public int getSeqNumber()
	{
		// A null or non-numeric seq_number throws NumberFormatException.
		return Integer.parseInt(seq_number);
	}
	
	public String getLatestSenderName() 
	{
		// The name stored locally for this FID wins. Otherwise the name sent with the event is
		// used, and "" when both are missing.
		String name = mInfos.getUserNameByFID(sender_uuid);
		return (name == null || name.length() == 0) 
				? ((sender_name != null) ? sender_name : "")
				: name;
	}

	public String getLatestLockName() 
	{
		// Same fallback as the sender name, keyed by DID.
		String name = mInfos.getLockNameByDID(DID);
		return (name == null || name.length() == 0) 
				? ((lock_name != null) ? lock_name : "")
				: name;
	}
	
	public Date getSortingDate()
	{
		// LOCAL events store epoch milliseconds, so created "1000" means one second after the
		// epoch. OTA events use a millisecond timestamp in the backend time zone.
		return getType() == EventType.LOCAL 
				? new Date(Long.parseLong(created))
				: Dates.toDate(created, "yyyy-MM-dd'T'HH:mm:ss.SSS", mInfos.getBackendTimeZone());
	}
	
	/**
	 * Every current Operation constant appears, so the AssertionError after the switch is only
	 * reached by a constant missing from the list.
	 */
	public EventType getType()
	{
		//Note: add a new operation here if we have a new one. Otherwise, app crashes.
		switch (getOperation()) 
		{
		//Servant
		case CLAIM_LOCK: 
			
		case UPDATE_LOCK:
		case ADD_CLIENT:
		case FIRST_CREDENTIAL:
		
		//Client
		case ADD_CLIENT_ACCEPTED:
		case ADD_CLIENT_REJECTED:
		case UPDATE_CREDENTIAL:
		case UPDATE_CREDENTIAL_RECEIVED:
		case DELETE_CLIENT:
		case DELETE_CLIENT_RECEIVED:
		case ADD_LOG:
		case UPDATE_ACCOUNT:
		case BECOME_GHOST:
		
		//Admin
		case CONFIRM_CLIENT:
		
		//Client (again)
		case CONFIRM_CLIENT_RESULT:
		
		//Servant (again)
		case CLIENT_BECOME_GHOST_ON_SERVER:
		case CLIENT_BECOME_GHOST_ON_APP:
			//Others
		case SYNC_CLIENTS:
			return EventType.OTA;
			
		case LOCAL_CLAIM_LOCK: 
		case LOCAL_NEW_FIRMWARE: 
		case LOCAL_LOW_BATTERY:
			return EventType.LOCAL;
		}
		throw new AssertionError();
	}
	
	public String idForDB()
	{
		// The server id is the storage key and also seeds the notification id.
		return id;
	}
	
	public void sendNotification()
	{
		Intent intent = new Intent(mContext, BriefingActivity.class);
		// The whole event travels as JSON in the "EVENT" extra for BriefingActivity to rebuild.
		String obj = Json.toString(this);
		intent.putExtra("EVENT", obj);
		
		NotificationSender.Data d = new NotificationSender.Data();
		d.context = mContext;
		d.intent = intent;
		// Deriving the id from the event id means re-sending the same event replaces its
		// notification instead of adding another. A null id throws.
		d.notificationId = idForDB().hashCode();
		d.mainText = title();
		d.subText = message();
		d.cancellable = true;
		
		NotificationSender.send(d);
	}
	
	void initTransientFields(Context context)
	{
		// Must run before title, message, name lookups or saving, since they read these fields.
		mContext = context;
		mInfos = Infos.singleton(context);
		mCoreDB = CoreDB.singleton(context);
		mEventKeeper = EventKeeper.singleton(context);
		mVisibleEventKeeper = VisibleEventKeeper.singleton(context);
		mPendingRequestMaker = PendingRequestMaker.singleton(context);
	}
	
	void trySetEventAsRead(final String idForDB)
	{
		String token = mInfos.getToken();
		// The id must be numeric, or parseInt throws.
		EventApi.setEventAsRead(token, Integer.parseInt(idForDB));
	}

	String clientTileAndName()
	{
		// Localised "client" label followed by the resolved sender name.
		return mContext.getString(R.string.client) + ": " + getLatestSenderName();
	}

	String adminTitleAndName()
	{
		return mContext.getString(R.string.pure_admin) + ": " + getLatestSenderName();
	}

	String lockTitleAndName()
	{
		return mContext.getString(R.string.lock_name) + ": " + getLatestLockName();
	}
}
