/*
 * Reports whether this app is in the foreground by finding its own process, by package name, among
 * the running processes and checking that process's importance.
 */
package nfc.api.general_fun;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Check_Background {

	// true while this app's process is the one in the foreground
	public static boolean isApplicationInFront(Context mContext) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		// A null list and a missing process both count as background.
		if (list == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo p : list) {
			if (p.processName.equals(mContext.getPackageName()))
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}
}
