/*
 * Clears both stores the OTA code keeps: the database through DatabaseExecutor and the preferences
 * through Infos.
 */
package com.melrato.keybutler.ota.storage;

import android.content.Context;

/**
 * Wipes everything the OTA part keeps on this phone (ota.db and the preferences), e.g. after the
 * account became a ghost, so the phone is unregistered and can register again.
 */
public class Keepers {
	private Keepers() {}

	public static void clearAll(Context context) {
		DatabaseExecutor.singleton(context).deleteDB();
		Infos.singleton(context).clear();
	}
}
