/*
 * All the work happens in the constructor, so creating the object is the whole call. Each call
 * writes the activity's simple class name, one name per line.
 */
package nfc.api;

import android.app.Activity;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

/**
 * Debug trail of the screens: each screen that resumes is logged and appended to
 * Info/Activity.txt (both only when GlobalVar.WriteDebug is "true").
 */
public class API_AllActivity {

	public API_AllActivity(Activity mActivity) {
		String name = mActivity.getClass().getSimpleName();
		LogShow.Log_Show("AllActivity", name);
		file_stream.writeText_continue("Info", "Activity.txt", name + "\n", true);
	}
}
