// Host stand-in for Google Analytics v3's EasyTracker (the SDK jar is not served here).
// It is a stand-in, not app code: only the members the app calls, all doing nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Empty, unlike EasyTracker, which sends screen views.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
