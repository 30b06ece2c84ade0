/*
 * A process-wide singleton holding the application context and PendingRequestKeeper. put stores a
 * request and, if it was newly added and Config allows, starts PendingRequestService with the
 * YOUNG generation.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.debug.MyLog;

/**
 * Queues requests. Nothing is sent here (callers are UI threads and CoreDB): the request is stored
 * and PendingRequestService is started to send it; on failure the sender alarms retry it.
 */
public class PendingRequestMaker {
	public static final String TAG = PendingRequestMaker.class.getSimpleName();

	private static PendingRequestMaker mInstance;
	private Context mContext;
	private PendingRequestKeeper mKeeper;

	private PendingRequestMaker(Context context) {
		// The application context keeps the singleton from holding on to an Activity.
		mContext = context.getApplicationContext();
		mKeeper = PendingRequestKeeper.singleton(mContext);
	}

	public static synchronized PendingRequestMaker singleton(Context context) {
		if (mInstance == null) {
			mInstance = new PendingRequestMaker(context);
		}
		return mInstance;
	}

	/**
	 * True when the request was stored.
	 */
	public synchronized boolean put(Request r) {
		boolean added = mKeeper.add(r);
		MyLog.i(TAG, "put " + r.operation + " " + r.id + " = " + added);

		// The service starts only for a newly stored request and only when the Config switch is
		// on. Otherwise the request just waits in the keeper.
		if (added && Config.ENABLE_PENDING_REQUEST_SERVICE) {
			Intent intent = new Intent(mContext, PendingRequestService.class);
			// New requests always start in the YOUNG generation.
			intent.putExtra("GENERATION", Generation.YOUNG);
			mContext.startService(intent);
		}
		return added;
	}
}
