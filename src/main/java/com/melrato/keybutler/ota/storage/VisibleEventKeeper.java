package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the events shown to the user, keyed by Event.idForDB(). Read state and sort date have
 * their own columns so they can be queried without parsing DATA.
 */
public class VisibleEventKeeper {

	static final String TAG = VisibleEventKeeper.class.getSimpleName();

	static final String TABLE_NAME = "VisibleEvents";
	public enum Column {
		ID, OPERATION, IS_READ_ON_APP, SORTING_DATE, DATA
	}

	private static VisibleEventKeeper mInstance = null;
	private Context mContext;

	public static synchronized VisibleEventKeeper singleton(Context context) {
		if (mInstance == null) {
			mInstance = new VisibleEventKeeper(context);
		}
		return mInstance;
	}

	private VisibleEventKeeper(Context context) {
		mContext = context;
	}

	public static String getTableCreationCommand() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ("
				+ Column.ID + " PRIMARY KEY, "
				+ Column.OPERATION + ", "
				+ Column.IS_READ_ON_APP + ", "
				+ Column.SORTING_DATE + ", "
				+ Column.DATA
				+ ");";
	}

	public synchronized boolean add(Event e) {
		return getDB().insert(TABLE_NAME, toContentValues(e));
	}

	public synchronized boolean update(Event e) {
		return getDB().insertOrReplace(TABLE_NAME, toContentValues(e));
	}

	/**
	 * ID is aliased as _id because Android cursor adapters require that column. The caller owns
	 * the returned cursor and must close it. Returns null if the query throws.
	 */
	public synchronized Cursor getAllToCursor(boolean ascending) {
		Cursor cursor = null;

		String argument = ascending ? "ASC" : "DESC";

		try {
			String sql = "SELECT " + Column.ID + " as _id, * FROM " + TABLE_NAME
					+ " ORDER BY " + Column.SORTING_DATE + " " + argument + ";";

			cursor = getDB().query(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * The read flag is stored from a boolean, so 0 means unread. Returns an empty array on
	 * failure.
	 */
	public synchronized String[] getAllUnreadIDs() {
		Cursor cursor = null;

		try {
			String sql = "SELECT " + Column.ID + " FROM " + TABLE_NAME
					+ " WHERE " + Column.IS_READ_ON_APP + " = 0;";

			cursor = getDB().query(sql);
			return dumpIDs(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			tryClose(cursor);
		}

		return new String[0];
	}

	/**
	 * Returns an empty array if the query or any event's inflation throws.
	 */
	public synchronized Event[] getEventsByOperation(Operation op) {
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM " + TABLE_NAME +
					" WHERE " + Column.OPERATION + " ='" + op + "';";
			cursor = getDB().query(sql);
			return dumpEvents(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			return new Event[0];
		}
	}

	/**
	 * Returns 0 when the query fails.
	 */
	public synchronized int getCountForAll() {
		Cursor cursor = null;
		int count = 0;

		try {
			String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + ";";
			cursor = getDB().query(sql);
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			tryClose(cursor);
		}

		return count;
	}

	public synchronized int getCountForUnread() {
		Cursor cursor = null;
		int count = 0;

		try {
			String sql = "SELECT COUNT(*) FROM " + TABLE_NAME
					+ " WHERE " + Column.IS_READ_ON_APP + " = 0;";
			cursor = getDB().query(sql);
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			tryClose(cursor);
		}

		return count;
	}

	public synchronized void delete(Event event) {
		// single quotes are doubled so the id stays inside the SQL literal
		getDB().delete(TABLE_NAME, Column.ID + "='" + String.valueOf(event.idForDB()).replace("'", "''") + "'");
	}
	/**
	 * modelName must be exactly 2 bytes. Only events whose modelName is 4 characters are compared,
	 * after hex conversion, e.g. "0A1B" against {0x0A, 0x1B}. Any other input deletes nothing and
	 * returns an empty array.
	 */
	public synchronized Event[] deleteEventsByOpAndModelName(Operation op, byte[] modelName)
	{
		if(op != null && modelName != null && modelName.length == 2 ){
			Event[] events = getEventsByOperation(op);
			List<Event> list = new ArrayList<>();
			for(Event e : events)
			{
				if (e.modelName == null || e.modelName.length() != 4)
					continue;
				byte[] model = Bytes.toByteArray(e.modelName.substring(0,4));
				if (Arrays.equals(model, modelName)) {
					list.add(e);
					// Deleting inside the loop is fine because events is a fully read array, not a
					// live cursor. The deleted events are returned so callers can still use them.
					delete(e) ;
				}
			}
			return list.toArray(new Event[0]);
		}
		else
			return new Event[0];
	}

	/**
	 * DID is compared with equals, so case matters. A null op or DID deletes nothing.
	 */
	public synchronized Event[] deleteEventsByOpAndDID(Operation op, String DID)
	{
		if(op != null && DID != null ){
			Event[] events = getEventsByOperation(op);
			List<Event> list = new ArrayList<>();
			for(Event e : events)
			{
				if (DID.equals(e.DID)) {
					list.add(e);
					delete(e) ;
				}
			}
			return list.toArray(new Event[0]);
		}
		else
			return new Event[0];
	}


	public synchronized void setAllAsRead() {
		String sql = "UPDATE " + TABLE_NAME
				+ " SET " + Column.IS_READ_ON_APP + " = 1"
				+ " WHERE " + Column.IS_READ_ON_APP + " = 0;";
		// Goes straight to the underlying database, so there is no success result to return.
		getDB().mDatabase.execSQL(sql);
	}

	private DatabaseExecutor getDB() {
		return DatabaseExecutor.singleton(mContext);
	}

	private Event[] dumpEvents(Cursor cursor) {
		if (cursor != null) {
			List<Event> list = new ArrayList<>();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String json = cursor.getString(cursor.getColumnIndex(Column.DATA.name()));
				// Any nonzero flag counts as read.
				boolean isRead = cursor.getInt(cursor.getColumnIndex(Column.IS_READ_ON_APP.name())) > 0;
				MyLog.e("VisibleEventKeeper","start");
				Event e = EventInflater.inflateFromDB(mContext, json, isRead);
				MyLog.e("VisibleEventKeeper","endd");
				list.add(e);
				cursor.moveToNext();
			}

			return list.toArray(new Event[0]);
		}
		else {
			return new Event[0];
		}
	}

	private String[] dumpIDs(Cursor cursor) {
		if (cursor != null) {
			List<String> list = new ArrayList<>();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String id = cursor.getString(cursor.getColumnIndex(Column.ID.name()));
				list.add(id);
				cursor.moveToNext();
			}

			return list.toArray(new String[0]);
		}
		else {
			return new String[0];
		}
	}

	private ContentValues toContentValues(Event e) {
		ContentValues cv = new ContentValues();
		cv.put(Column.ID.name(), e.idForDB());
		cv.put(Column.OPERATION.name(), e.getOperation().name());
		cv.put(Column.IS_READ_ON_APP.name(), e.isReadOnApp);
		// Stored as epoch milliseconds, so the numeric ORDER BY in getAllToCursor is
		// chronological.
		cv.put(Column.SORTING_DATE.name(), e.getSortingDate().getTime());
		cv.put(Column.DATA.name(), Json.toString(e));
		return cv;
	}


	private void tryClose(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

}
