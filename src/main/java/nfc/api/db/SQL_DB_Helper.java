/*
 * Wraps API_DBHelper for database access; the constructor overwrites the static context and
 * helper, so every instance's getW_db uses the most recently built helper.
 */
package nfc.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import nfc.api.API_DBHelper;

public class SQL_DB_Helper {
	private static API_DBHelper helper;
	private static Context mContext;

	public SQL_DB_Helper(Context mCxt) {
		mContext = mCxt;
		helper = new API_DBHelper(mContext);
	}

	public SQLiteDatabase getW_db() {
		SQLiteDatabase W_db = helper.getWritableDatabase();
		return W_db;
	}
}
