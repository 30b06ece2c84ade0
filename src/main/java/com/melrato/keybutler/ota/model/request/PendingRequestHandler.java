/*
 * Replays stored requests that failed earlier. A single shared handler takes every pending request
 * from PendingRequestKeeper, sorts them, and executes each one whose pending execute count is
 * within the generation's limit. A SUCCESS or ABORT_ACTION result deletes the request from the
 * keeper, and any other result writes it back with update. handle is synchronized, so two passes
 * on the shared instance never overlap.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.debug.MyLog;

import java.util.Arrays;

/**
 * 處理那些過去因為網路或是其他原因而「失敗」的「網路請求」。<br>
 */
public class PendingRequestHandler {
	public static final String TAG = PendingRequestHandler.class.getSimpleName();

	private PendingRequestKeeper mKeeper;

	private static PendingRequestHandler mInstance;

	private PendingRequestHandler(Context context) {
		mKeeper = PendingRequestKeeper.singleton(context);
	}

	/**
	 * Creates the instance on first use. The keeper is built from the context of that first call,
	 * and contexts passed on later calls are ignored.
	 */
	public static synchronized PendingRequestHandler singleton(Context context) {
		if (mInstance == null) {
			mInstance = new PendingRequestHandler(context);
		}
		return mInstance;
	}

	/**
	 * 依序重新執行尚未成功、且執行次數未超過限制的請求。
	 */
	public synchronized void handle(Generation gen) {
		Request[] reqs = mKeeper.getAll();
		Arrays.sort(reqs);// 排序，讓補執行的順序一致。
		log(reqs, gen);
		for (Request req : reqs) {
			try {
				// A request whose count equals the limit still runs. Only counts above
				// gen.countLimit are skipped, and a skipped request stays in the keeper untouched.
				if (req.executeCountWhilePending <= gen.countLimit) {
					MyLog.i(TAG, "Send request: " + req.id + ", Action = " + req.operation + ", count = " + req.executeCountWhilePending);
					Result result = req.execute();
					MyLog.i(TAG, "Result = " + result);
					if (result == Result.SUCCESS || result == Result.ABORT_ACTION) {// 成功，或是已經無需繼續執行
						mKeeper.delete(req.id);
					} else {// 這裡要小心，可能連網路都不通！
						mKeeper.update(req);
					}
				}
			} catch (Exception e) {
				// An exception from one request is only printed, so the loop goes on with the next
				// request, and the failing one is neither deleted nor updated.
				e.printStackTrace();
			}
		}
	}

	private void log(Request[] reqs, Generation gen) {
		// Applies the same count test as handle, so the log lists only the ids that handle will
		// actually send.
		if (reqs != null) {
			String log = "Total requests (" + gen + "):";
			for (Request request : reqs) {
				if (request.executeCountWhilePending <= gen.countLimit) {
					log += request.id + ",";
				}
			}
			MyLog.i(TAG, log);
		}
	}
}
