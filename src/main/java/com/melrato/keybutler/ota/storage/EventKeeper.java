/*
 * Stores handled event ids in the HandledEvents table of the shared DatabaseExecutor, each with
 * the time it was recorded. add writes an id and trims the table to the newest entries, while
 * contains looks an id up with a bound parameter. Both methods lock on the one instance, so an add
 * and a contains never interleave.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.Config;

/**
 * Keeps the ids of the server events already handled on this phone, so an event that comes again
 * (by poll and by push, or before the server took the read mark) is not applied twice.
 */
public class EventKeeper {

	public static final String TAG = EventKeeper.class.getSimpleName();
	static final String TABLE_NAME = "HandledEvents";
	private enum Column {
		ID, CREATE_DATE
	}

	private static EventKeeper mInstance = null;
	private Context mContext;

	/**
	 * The first context given is kept for the life of the process, and later calls ignore theirs.
	 */
	public static synchronized EventKeeper singleton(Context context) {
		if (mInstance == null) {
			mInstance = new EventKeeper(context);
		}
		return mInstance;
	}

	private EventKeeper(Context context) {
		mContext = context;
	}

	/**
	 * CREATE_DATE has no declared type. It holds the millisecond timestamp written by add, which
	 * the trim sorts on.
	 */
	public static String getTableCreationCommand() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ("
				+ Column.ID + " TEXT PRIMARY KEY, "
				+ Column.CREATE_DATE
				+ ");";
	}

	/**
	 * Records the id (again, if it is already there) and keeps only the newest
	 * Config.MAX_EVENT_COUNT ids.
	 */
	public synchronized boolean add(String id) {
		ContentValues cv = new ContentValues();
		cv.put(Column.ID.name(), id);
		cv.put(Column.CREATE_DATE.name(), System.currentTimeMillis());
		// Replacing an existing id renews its CREATE_DATE, which moves it to the newest end of the
		// kept set.
		boolean added = getDB().insertOrReplace(TABLE_NAME, cv);

		// The trim runs after every insert. Example: with a limit of 100 and 101 rows, only the
		// row with the oldest CREATE_DATE is deleted.
		getDB().delete(TABLE_NAME, Column.ID + " NOT IN (SELECT " + Column.ID + " FROM " + TABLE_NAME
				+ " ORDER BY " + Column.CREATE_DATE + " DESC LIMIT " + Config.MAX_EVENT_COUNT + ")");
		return added;
	}

	/**
	 * False also when the query fails.
	 */
	public synchronized boolean contains(String id) {
		Cursor cursor = null;
		boolean found = false;

		try {
			String sql = "SELECT " + Column.ID + " FROM " + TABLE_NAME + " WHERE " + Column.ID + " = ?;";
			cursor = getDB().mDatabase.rawQuery(sql, new String[]{id});
			// A primary-key match yields at most one row, so any count above zero means the id is
			// stored.
			found = cursor.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return found;
	}

	private DatabaseExecutor getDB() {
		return DatabaseExecutor.singleton(mContext);
	}
}
